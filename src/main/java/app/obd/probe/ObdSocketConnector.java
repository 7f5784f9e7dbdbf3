/*
 * Opens or reopens the socket chosen by ObdConnection.connectionType and stores it back in
 * ObdConnection. Nothing is thrown to the caller. On a Bluetooth link an IOException first
 * triggers a second way of opening the socket, and any IOException that is not recovered leaves
 * its message in errorMessage.
 */
package app.obd.probe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;

public abstract class ObdSocketConnector {
    /**
     * Needs bluetoothAdapter and bluetoothAddress when connectionType is 0, and wifiAddress
     * otherwise.
     */
    public static void connect(ObdConnection obdConnection){

        // Only a Bluetooth session has a device; a WiFi one may have no Bluetooth address at all.
        BluetoothDevice mConnectedDevice = ObdConnection.connectionType == 0 ? ObdConnection.bluetoothAdapter.getRemoteDevice(ObdConnection.bluetoothAddress) : null;

        try {
            if (ObdConnection.connectionType == 0) {
                if (ObdConnection.bluetoothSocket != null) {
                    // An existing Bluetooth socket is closed only if it reports connected, and a
                    // new one takes its place, because a closed socket cannot connect again.
                    if (obdConnection.isConnected()){
                        ObdConnection.bluetoothSocket.close();
                        ObdConnection.bluetoothSocket = mConnectedDevice.createInsecureRfcommSocketToServiceRecord(ObdConnection.sppUuid);
                    }
                    ObdConnection.bluetoothSocket.connect();
                } else if (ObdConnection.bluetoothSocket == null) {
                    ObdConnection.bluetoothSocket = mConnectedDevice.createInsecureRfcommSocketToServiceRecord(ObdConnection.sppUuid);
                    // Any Bluetooth device scan still running is stopped before connecting, since
                    // an active scan slows the connection.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    ObdConnection.bluetoothSocket.connect();
                } else {
                    return;
                }
            } else {
                if (ObdConnection.wifiSocket != null) {
                    // A java.net.Socket cannot connect again once closed, so WiFi always gets a
                    // new Socket, and an open old one is closed first.
                    if (!ObdConnection.wifiSocket.isClosed()) {
                        ObdConnection.wifiSocket.close();
                    }
                    ObdConnection.wifiSocket = new Socket();
                    // The connect waits at most 5000 ms. A timeout throws SocketTimeoutException,
                    // an IOException handled below.
                    ObdConnection.wifiSocket.connect(ObdConnection.wifiAddress, 5000);
                } else if (ObdConnection.wifiSocket == null) {
                    ObdConnection.wifiSocket = new Socket();
                    ObdConnection.wifiSocket.connect(ObdConnection.wifiAddress, 5000);
                } else {
                    return;
                }
            }
        } catch (IOException e) {

            // WiFi has no fallback; only the message is kept.
            if (ObdConnection.connectionType != 0) {
                obdConnection.errorMessage = e.getMessage();
            } else {
                // fall back to the hidden createRfcommSocket API on channel 1
                try {
                    // This reflects createRfcommSocket(int) and uses channel 1. If this path also
                    // fails, errorMessage receives the first exception's message, not the
                    // fallback's.
                    Method m = mConnectedDevice.getClass().getMethod(
                            "createRfcommSocket", int.class);
                    ObdConnection.bluetoothSocket = (BluetoothSocket) m.invoke(mConnectedDevice, 1);
                    ObdConnection.bluetoothSocket.connect();
                } catch (Exception ignored) {
                    obdConnection.errorMessage = e.getMessage();
                }
            }
        }

    }
}
