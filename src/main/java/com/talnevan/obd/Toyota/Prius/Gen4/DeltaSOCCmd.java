/*
 * Reads the single delta-SOC byte after the marker "180D" and halves it.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class DeltaSOCCmd extends TalnevanBaseCmd
{
	public DeltaSOCCmd() {
		super("22180D1");
	}

	protected void performCalculations() {
		int startIndex = rawData.indexOf("180D") + 4;
		// 0x0A = 10 gives 5.0.
		super.setDeltaSOC(Integer.parseInt(rawData.substring(startIndex,startIndex+2), 16) / 2f);
	}

	public DeltaSOCCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public String getName() {
		return "Internal resistance";
	}
}
