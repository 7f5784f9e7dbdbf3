/*
 * Reads the state-of-charge byte after the marker "1F5B" and halves it.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class SOCBlockCmd extends TalnevanBaseCmd
{
	public SOCBlockCmd() {
		super("221F5B1");
	}

	protected void performCalculations() {
		int startIndex = rawData.indexOf("1F5B") + 4;
		// 0x96 = 150 gives 75.0.
		super.setSOC(Integer.parseInt(rawData.substring(startIndex,startIndex+2), 16) / 2f);
	}

	public SOCBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public String getName() {
		return "Internal resistance";
	}
}
