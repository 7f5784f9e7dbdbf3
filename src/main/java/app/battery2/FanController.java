/*
 * Averages temperatures gathered by a CommandRunner and sends a fan command over an
 * ObdConnection's streams. setFanSpeed reads the static ObdConnection.protocol to choose between
 * two command sets. Both senders scale the temperature, subtract the truncated result from the
 * static ObdConnection.fanSpeed, and map the difference to one of seven commands or to sending
 * nothing.
 */
package app.battery2;

import android.util.Log;

import app.obd.probe.ObdConnection;
import obd.CommandRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FanController {
    /**
     * Returns the mean of runner.temperatures after execute has filled it. An empty list gives
     * 0f/0f, which is NaN. If execute or the summing throws, the sum reached so far is returned
     * instead of a mean, so it is 0.0 when execute itself fails.
     */
    public static Float getAvgTemperature(CommandRunner runner, ObdConnection connection) {
        float tempSum = 0.0f;
        try {
            try {
                runner.execute(ObdConnection.responseDelay, connection.getInputStream(), connection.getOutputStream());
                int count = runner.temperatures.size();
                for (int i = 0; i < count; i++) {
                    tempSum += runner.temperatures.get(i);
                }
                return Float.valueOf(tempSum / count);
            } catch (Exception e) {
                Log.d("getAvgTemperature error", e.getMessage());
                return Float.valueOf(tempSum);
            }
        } catch (Throwable ignored) {
            // a failure while logging still yields the partial sum
        }
        return Float.valueOf(tempSum);
    }


    public static void setFanSpeed(CommandRunner runner, ObdConnection connection, Float temperature) {
        String protocol = ObdConnection.protocol;
        boolean isV2 = false;
        // Only Gen4 and Gen4_5 select the V2 commands; every other protocol string, listed or not,
        // gets V1.
        switch (protocol) {
            case "Gen1":
            case "Gen2":
            case "Gen3":
                isV2 = false;
                break;
            case "Gen4":
            case "Gen4_5":
                isV2 = true;
                break;
            default:
                isV2 = false;
                break;
        }

        if (isV2) {
            sendFanCommandV2(runner, connection, temperature);
        } else {
            sendFanCommandV1(runner, connection, temperature);
        }
    }

    public static void sendFanCommandV1(CommandRunner runner, ObdConnection connection, Float temperature) {
        String fanCommand = "";
        try {
            // Non-metric input is shifted by 32 before scaling by 1.4: 86 gives (86-32)*1.4-25 =
            // 50.6, close to the metric result for 30 (30*2.5-25 = 50).
            double convertedTemp = connection.isUnitMetric()
                    ? temperature * 2.5 - 25.0d
                    : (temperature - 32.0f) * 1.4 - 25.0d;

            // The cast truncates toward zero. With fanSpeed 40 and a converted value of 50.0,
            // delta is -10, which selects 30810604.
            int deltaTemp = ObdConnection.fanSpeed - (int) convertedTemp;

            // A difference of 0 or more picks the command ending 00. Below that, each step of two
            // picks the next: -3 and -4 give 01, -5 and -6 give 02, and so on up to 06 for -13 and
            // lower. -1 and -2 reach the final else and send nothing.
            if (deltaTemp >= 0) {
                fanCommand = "30810600";
            } else if (deltaTemp < -12) {
                fanCommand = "30810606";
            } else if (deltaTemp < -10) {
                fanCommand = "30810605";
            } else if (deltaTemp < -8) {
                fanCommand = "30810604";
            } else if (deltaTemp < -6) {
                fanCommand = "30810603";
            } else if (deltaTemp < -4) {
                fanCommand = "30810602";
            } else if (deltaTemp < -2) {
                fanCommand = "30810601";
            } else {
                return;
            }

            runner.send(fanCommand, connection.getInputStream(), connection.getOutputStream());

        } catch (InterruptedException | IOException e) {
            Log.d("run fan error", e.getMessage());
        }
    }

    public static void sendFanCommandV2(CommandRunner runner, ObdConnection connection, Float temperature) {
        String fanCommand = "";
        try {
            // Convert temperature using Celsius or Fahrenheit scaling
            double convertedTemp = connection.isUnitMetric()
                    ? temperature * 2.5 - 25.0d
                    : (temperature - 32.0f) * 1.4 - 25.0d;

            // Uses the same scaling and two-degree bands as sendFanCommandV1; only the command
            // strings differ.
            int deltaTemp = ObdConnection.fanSpeed - (int) convertedTemp;

            // Sent before the band is chosen, so this still goes out when the difference is -1 or
            // -2 and the method then returns without a fan command.
            runner.send("1003", connection.getInputStream(), connection.getOutputStream());

            // Determine correct fan command based on temperature difference
            if (deltaTemp >= 0) {
                fanCommand = "2F2802030080";
            } else if (deltaTemp < -12) {
                fanCommand = "2F2802030680";
            } else if (deltaTemp < -10) {
                fanCommand = "2F2802030580";
            } else if (deltaTemp < -8) {
                fanCommand = "2F2802030480";
            } else if (deltaTemp < -6) {
                fanCommand = "2F2802030380";
            } else if (deltaTemp < -4) {
                fanCommand = "2F2802030280";
            } else if (deltaTemp < -2) {
                fanCommand = "2F2802030180";
            } else {
                return;
            }

            runner.send(fanCommand, connection.getInputStream(), connection.getOutputStream());

        } catch (InterruptedException | IOException e) {
            // Only InterruptedException and IOException are caught here; any other exception from
            // send reaches the caller.
            Log.d("run fan error", e.getMessage());
        }
    }

}
