/*
 * Reads a one-byte speed after the marker "1F0D". The value is kept as is when metric and
 * multiplied by 0.625 otherwise.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class SpeedBlockCmd extends TalnevanBaseCmd {

	boolean m_bMetric = false;

	public SpeedBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public SpeedBlockCmd(boolean metric) {
		super("221F0D1");
		m_bMetric = metric;
	}

	protected void performCalculations() {
		int startIndex = rawData.indexOf("1F0D") + 4;
		// 0x64 = 100 gives 100 when metric, or 62.5 otherwise.
		super.setSpeed(Integer.parseInt(rawData.substring(startIndex,startIndex+2), 16) * (m_bMetric ? 1f : 0.625f));
	}

	public String getName() {
		return "Vehicle speed";
	}
}
