/*
 * Reads the same 4-character field after "1F9A" as the signed variant. It turns it into current
 * with an offset instead of two's complement.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class AmpHigherTrimBlockCmd extends TalnevanBaseCmd
{
	public AmpHigherTrimBlockCmd() {
		super("221F9A2");
	}

	protected void performCalculations() {
		int startIndex = rawData.indexOf("1F9A") + 12;
		int endIndex = startIndex + 4;
		// 0x8000 = 32768 gives 0.0, and 0x7FFF gives -0.1.
		super.setAmp(Integer.parseInt(rawData.substring(startIndex,endIndex), 16) / 10f - 3276.8f);
	}

	public AmpHigherTrimBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public String getName() {
		return "Internal resistance";
	}
}
