/*
 * Keeps up to three accepted VINs in SPUtils storage under VIN1, VIN2 and VIN3, and decides
 * whether a given VIN may be used.
 */
package app.battery2;

import app.obd.probe.ObdConnection;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;

public abstract class VinLicense {
    public static boolean checkVin(String currentVin, ObdConnection connection) {
        String vin = currentVin;
        boolean isApproved = false;
        // An empty VIN is approved while any slot is still free, and nothing is stored.
        if (vin.isEmpty()) {
            return !SPUtils.getInstance().contains("VIN1")
                    || !SPUtils.getInstance().contains("VIN2")
                    || !SPUtils.getInstance().contains("VIN3");
        }
        // Slots are compared in order, ignoring case, and the walk stops at the first empty slot,
        // which receives the VIN. A VIN is approved if it matches a filled slot before that gap or
        // fills the gap. It is false only when all three slots hold other VINs.
        if (SPUtils.getInstance().contains("VIN1")) {
            if (SPUtils.getInstance().getString("VIN1").compareToIgnoreCase(vin) == 0) {
                isApproved = true;
            } else {
                if (SPUtils.getInstance().contains("VIN2")) {
                    if (SPUtils.getInstance().getString("VIN2").compareToIgnoreCase(vin) == 0) {
                        isApproved = true;
                    } else if (SPUtils.getInstance().contains("VIN3")) {
                        if (SPUtils.getInstance().getString("VIN3").compareToIgnoreCase(vin) == 0) {
                            isApproved = true;
                        }
                    } else {
                        SPUtils.getInstance().put("VIN3", vin);
                        isApproved = true;
                    }
                } else {
                    SPUtils.getInstance().put("VIN2", vin);
                    isApproved = true;
                }
            }
        } else {
            SPUtils.getInstance().put("VIN1", vin);
            isApproved = true;
        }
        // Counted after any store, so adding a third VIN shows 3/3. No toast appears while
        // ObdConnection.busy is set, and a VIN containing NO VIN is left out of the message.
        int licenseCount = (SPUtils.getInstance().contains("VIN1") ? 1 : 0) + (SPUtils.getInstance().contains("VIN2") ? 1 : 0) + (SPUtils.getInstance().contains("VIN3") ? 1 : 0);
        if (!ObdConnection.busy) {
            if (vin.contains("NO VIN"))
                ToastUtils.showLong("License used: " + licenseCount + "/3");
            else
                ToastUtils.showLong("VIN number: " + vin + ", License used: " + licenseCount + "/3");
        }
        return isApproved;
    }
}
