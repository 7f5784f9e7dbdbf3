/*
 * Reads one state-of-charge byte found 42 characters past the end of the "6101" marker and scales
 * it by 0.3922.
 */
package com.talnevan.obd.Toyota.Prius.Gen3;

import com.talnevan.obd.TalnevanBaseCmd;

public class SOCBlockCmd extends TalnevanBaseCmd
{
	public SOCBlockCmd() {
		super("2101");
	}

	protected void performCalculations() {
		// 46 is the 4-character marker plus 42 characters. For example, a byte of 0xFF gives 255 *
		// 0.3922 = 100.0.
		int startIndex = rawData.indexOf("6101") + 46;
		super.setSOC(Integer.parseInt(rawData.substring(startIndex,startIndex+2), 16) * 0.3922f);
	}

	public SOCBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public String getName() {
		return "Internal resistance";
	}
}
