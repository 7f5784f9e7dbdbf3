/*
 * Reads the 4-character charge-control value after the marker "1807". It is scaled by 1/100 and
 * offset so that 0x8000 reads zero.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class ChargeCtrlCmd extends TalnevanBaseCmd
{
	public ChargeCtrlCmd() {
		super("2218071");
	}

	protected void performCalculations() {
		int startIndex = rawData.indexOf("1807") + 4;
		int endIndex = startIndex + 4;
		// 0x8064 = 32868 gives 328.68 - 327.68 = 1.0.
		super.setChargeCtl((Integer.parseInt(rawData.substring(startIndex,endIndex), 16) / 100f - 327.68f));
	}

	public ChargeCtrlCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public String getName() {
		return "Internal resistance";
	}
}
