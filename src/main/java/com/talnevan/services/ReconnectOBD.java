/*
 * Opens or reopens the Bluetooth connection to the adapter at the stored address. An existing
 * socket is closed if it is connected and then connected again. When there is no socket, a new
 * insecure RFCOMM socket is created with the shared UUID. If connecting throws an IOException, the
 * method falls back to a socket on channel 1. Failures are not thrown; the first error's message
 * is left in lastError.
 */
package com.talnevan.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public class ReconnectOBD {

    public static void connect(GlobalInstance globalInstance) {
        // btAdapter and address must be set before this call.
        BluetoothDevice device = GlobalInstance.btAdapter.getRemoteDevice(globalInstance.address);

        try {
            if (globalInstance.socket != null) {

                if (globalInstance.isSocketConnected())
                    globalInstance.socket.close();

                globalInstance.socket.connect();

            } else if (globalInstance.socket == null) {
                globalInstance.socket = device.createInsecureRfcommSocketToServiceRecord(globalInstance.myUUID);

                // Discovery is cancelled before connecting, because an ongoing scan interferes
                // with opening the connection.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

                globalInstance.socket.connect();
            }
        } catch (IOException connectError) {
            // fall back to a socket on RFCOMM channel 1 via reflection
            try {
                // Calls the device's non-public createRfcommSocket(int) through reflection and
                // replaces the stored socket.
                globalInstance.socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(device, 1);

                globalInstance.socket.connect();
            } catch (Exception fallbackError) {
                // Records the message from the first connect failure, not the fallback's, so
                // callers must check lastError or isSocketConnected to detect a failure.
                globalInstance.lastError = connectError.getMessage();
            }
        }
    }

}
