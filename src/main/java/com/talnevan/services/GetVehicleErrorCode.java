/*
 * Reads diagnostic trouble codes from the vehicle over the shared Bluetooth socket, with one
 * routine for battery codes and one for engine codes. Each routine chooses a command sequence from
 * the vehicle generation string in GlobalInstance. It sets a request header with runInitCheck,
 * sends one or two requests with runNoErrorCheck, reads each reply through getCalculatedResult,
 * and turns the hex into code text with the TranslateErrorCode formatter for that generation. When
 * two requests are made, their formatted texts are joined. Several branches finish by switching
 * the adapter to another header, and that header stays in effect for whatever command the program
 * sends next.
 */
package com.talnevan.services;

import com.talnevan.obd.TalnevanBaseCmd;
import com.talnevan.util.TranslateErrorCode;

import java.io.IOException;

public class GetVehicleErrorCode {

    /**
     * Every case assigns the result before its break, so the method returns either formatted code
     * text or, in demo mode, a fixed string with no socket traffic.
     */
    public static String GetBatteryErrors(GlobalInstance globalInstance) throws IOException, InterruptedException {
        String errCodeBattery = "";

        // The command object is shared through the static obdinfo, and getCalculatedResult holds
        // only the reply to the latest command, so each read must come straight after the request
        // it belongs to.
        TalnevanBaseCmd obdCmd = GlobalInstance.obdinfo.obd;
        String gen = globalInstance.vehicleGeneration;

        // An unknown generation string, including the initial empty value in GlobalInstance,
        // matches no label and runs the Gen2 default branch.
        switch (gen) {
            case "Demo": {
                // Demo mode returns this fixed code so the battery screen has something to show
                // without an adapter.
                errCodeBattery = "P0A80";
            }
            break;

            case "Gen1": {
                // Gen1 sets the ATSH8410F1 header, then sends OBD-II service 03 (stored codes) and
                // 07 (pending codes), and formats both replies with the Gen1 formatter.
                String hexResult, response1 = "", response2 = "";

                //Battery errors
                obdCmd.runInitCheck("ATSH8410F1", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                obdCmd.runNoErrorCheck("03", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response1 = TranslateErrorCode.formatErrorCodeGen1(hexResult);

                obdCmd.runNoErrorCheck("07", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response2 = TranslateErrorCode.formatErrorCodeGen1(hexResult);

                // The two texts are joined with no separator added, so any spacing comes from the
                // formatter's output.
                errCodeBattery = response1 + response2;

                // Switches to a different header after the reads; commands sent later in the
                // program go out under ATSH84D5F1.
                obdCmd.runInitCheck("ATSH84D5F1", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
            }
            break;

            case "Gen3": {
                String hexResult, response = "", response2 = "";

                // Gen3 sends service 0A and then 13 B0, both under header 7E2, and leaves that
                // header in place afterwards.
                obdCmd.runInitCheck("AT SH 7E2", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                obdCmd.runNoErrorCheck("0A", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response = TranslateErrorCode.formatErrorCode(hexResult);

                obdCmd.runNoErrorCheck("13 B0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response2 = TranslateErrorCode.formatErrorCode(hexResult);

                errCodeBattery = response + response2;
            }
            break;

            case "Gen2_5": {
                String hexResult, response = "", response2 = "";
                // error 1

                obdCmd.runInitCheck("AT SH 7E2", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                // Gen2_5 sends 13 B0 and 13 80 under header 7E2 and sets that same header again
                // before the second request.
                obdCmd.runNoErrorCheck("13 B0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response = TranslateErrorCode.formatErrorCode(hexResult);

                obdCmd.runInitCheck("AT SH 7E2", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                obdCmd.runNoErrorCheck("13 80", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response2 = TranslateErrorCode.formatErrorCode(hexResult);
                errCodeBattery = response + response2;
            }
            break;

            case "Gen4_5": {
                String hexResult, response = "";
                // error 1

                obdCmd.runInitCheck("ATSH747", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                // Gen4_5 makes a single 1903 request under header 747 and needs its own Gen4_5
                // formatter for the reply.
                obdCmd.runNoErrorCheck("1903", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response = TranslateErrorCode.formatErrorCodeGen4_5(hexResult);

                errCodeBattery = response;

            }
            break;

            case "Gen4": {
                String hexResult, response = "";
                // error 1

                obdCmd.runInitCheck("ATSH7D2", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                // Gen4 sends the same 1903 request as Gen4_5, but under header 7D2 and through the
                // generic formatter.
                obdCmd.runNoErrorCheck("1903", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response = TranslateErrorCode.formatErrorCode(hexResult);

                errCodeBattery = response;

            }
            break;

            case "Gen2":
            // Gen2 shares this branch with every unmatched generation.
            default: {
                String hexResult, response = "", response2 = "";
                // error 1

                obdCmd.runInitCheck("AT SH 7E2", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                obdCmd.runNoErrorCheck("13 B0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response = TranslateErrorCode.formatErrorCode(hexResult);

                // Unlike Gen2_5, the second request goes out under header 7E3, so the two texts
                // come from replies sent to different headers, and the adapter stays on 7E3
                // afterwards.
                obdCmd.runInitCheck("AT SH 7E3", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                obdCmd.runNoErrorCheck("13 80", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response2 = TranslateErrorCode.formatErrorCode(hexResult);
                errCodeBattery = response + response2;
            }
            break;
        }

        return errCodeBattery;
    }

    /**
     * Uses the same switch layout as GetBatteryErrors. After reading, most branches set back the
     * header that the battery routine uses for the same generation.
     */
    public static String GetEngineErrors(GlobalInstance globalInstance) throws IOException, InterruptedException {
        String errCodeEngine = "";

        TalnevanBaseCmd obdCmd = GlobalInstance.obdinfo.obd;
        String gen = globalInstance.vehicleGeneration;

        switch (gen) {
            case "Demo": {
                // Demo mode reports no engine codes.
                errCodeEngine = "";
            }
            break;

            case "Gen1": {
                String hexResult, response1 = "", response2 = "";

                // These are the same commands as the Gen1 battery branch, including the final
                // switch to ATSH84D5F1.
                obdCmd.runInitCheck("ATSH8410F1", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                obdCmd.runNoErrorCheck("03", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response1 = TranslateErrorCode.formatErrorCodeGen1(hexResult);

                obdCmd.runNoErrorCheck("07", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response2 = TranslateErrorCode.formatErrorCodeGen1(hexResult);

                errCodeEngine = response1 + response2;

                obdCmd.runInitCheck("ATSH84D5F1", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
            }
            break;

            case "Gen2_5": {
                String hexResult;

                // Reads 13 B0 under header 7E0, then returns to 7E2, the header the Gen2_5 battery
                // reads use.
                obdCmd.runInitCheck("AT SH 7E0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                obdCmd.runNoErrorCheck("13 B0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                errCodeEngine = TranslateErrorCode.formatErrorCode(hexResult);

                obdCmd.runInitCheck("AT SH 7E2", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
            }
            break;

            case "Gen3": {
                String hexResult, response1 = "", response2 = "";

                obdCmd.runInitCheck("AT SH 7E0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                obdCmd.runNoErrorCheck("0A", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response1 = TranslateErrorCode.formatErrorCode(hexResult);

                obdCmd.runNoErrorCheck("13 B0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response2 = TranslateErrorCode.formatErrorCode(hexResult);

                errCodeEngine = response1 + response2;

                // Sets the header back to 7E2, the header the Gen3 battery reads use.
                obdCmd.runInitCheck("AT SH 7E2", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
            }
            break;

            case "Gen4": {
                String hexResult, response1 = "";

                // Gen4 and Gen4_5 both send service 03 under header 7DF. Afterwards each sets the
                // header its battery branch uses: 7D2 here and 747 for Gen4_5.
                obdCmd.runInitCheck("ATSH7DF", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                obdCmd.runNoErrorCheck("03", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response1 = TranslateErrorCode.formatErrorCode(hexResult);

                errCodeEngine = response1;

                obdCmd.runInitCheck("ATSH7D2", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
            }
            break;

            case "Gen4_5": {
                String hexResult, response1 = "";

                obdCmd.runInitCheck("ATSH7DF", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                obdCmd.runNoErrorCheck("03", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                response1 = TranslateErrorCode.formatErrorCode(hexResult);

                errCodeEngine = response1;

                obdCmd.runInitCheck("ATSH747", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
            }
            break;

            case "Gen2":
            default: {
                String hexResult;

                obdCmd.runInitCheck("AT SH 7E0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                obdCmd.runNoErrorCheck("13 B0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
                hexResult = obdCmd.getCalculatedResult();
                errCodeEngine = TranslateErrorCode.formatErrorCode(hexResult);

                // Leaves the adapter on 7E3, the header of the second battery request in the
                // default branch.
                obdCmd.runInitCheck("AT SH 7E3", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());
            }
            break;
        }

        return errCodeEngine;
    }
}
