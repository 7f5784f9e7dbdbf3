/*
 * Reads a 4-character engine speed after the marker "1F0C" and divides it by 4.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class RPMBlockCmd extends TalnevanBaseCmd {

	boolean m_bMetric = false;

	public RPMBlockCmd() {
		super("221F0C1");
	}

	public RPMBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	protected void performCalculations() {
		int startIndex = rawData.indexOf("1F0C") + 4;
		// 0x1F40 = 8000 gives 2000. Because the division is on ints, remainders are dropped.
		super.setRPM(Integer.parseInt(rawData.substring(startIndex,startIndex+4), 16) / 4);
	}

	public String getName() {
		return "Engine RPM";
	}
}
