package com.talnevan.util;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.talnevan.services.GlobalInstance;

public class CheckVIN {
    public static boolean checkRegistry(String VIN, GlobalInstance g) {
        boolean b_VIN_allowed = true; // VIN number could be "NO VIN NUMBER" or real VIN.
        if (SPUtils.getInstance().contains("VIN1")) { // VIN 1 exists
            if (SPUtils.getInstance().getString("VIN1").compareToIgnoreCase(VIN) == 0) { // check v1 & VIN
                b_VIN_allowed = true;
            } else { // check v2 & VIN
                if (SPUtils.getInstance().contains("VIN2")) {// VIN 2 exists
                    if (SPUtils.getInstance().getString("VIN2").compareToIgnoreCase(VIN) == 0) { // check v2 & VIN
                        b_VIN_allowed = true;
                    } else { // check v3 & VIN
                        if (SPUtils.getInstance().contains("VIN3")) {// VIN 3 exists
                            if (SPUtils.getInstance().getString("VIN3").compareToIgnoreCase(VIN) == 0) { // check v3 &
                                                                                                         // VIN
                                b_VIN_allowed = true;
                            } else { // VIN is new, we only allow 3 VINs
                                b_VIN_allowed = false;
                            }
                        } else {// VIN is new
                            b_VIN_allowed = true;
                            SPUtils.getInstance().put("VIN3", VIN);
                        }
                    }
                } else { // VIN is new
                    b_VIN_allowed = true;
                    SPUtils.getInstance().put("VIN2", VIN);
                }
            }
        } else { // no VIN, save a VIN
            b_VIN_allowed = true;
            SPUtils.getInstance().put("VIN1", VIN);
        }

        // count the licenses in use
        int count = 0;
        if (SPUtils.getInstance().contains("VIN1"))
            count++;
        if (SPUtils.getInstance().contains("VIN2"))
            count++;
        if (SPUtils.getInstance().contains("VIN3"))
            count++;

        if (!GlobalInstance.bIsDebug) {
            if (VIN.contains("NO VIN"))
                ToastUtils.showLong("License used: " + count + "/3");
            else
                ToastUtils.showLong("VIN number: " + VIN + ", License used: " + count + "/3");
        }
        return b_VIN_allowed;
    }
}
