/*
 * Reads a signed 16-bit current 8 characters past the "1F9A" marker and scales it to hundredths.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class AmpBlockCmd extends TalnevanBaseCmd
{
	public AmpBlockCmd() {
		super("221F9A2");
	}

	protected void performCalculations() {
		int startIndex = rawData.indexOf("1F9A") + 12;
		int currentValue = Integer.parseInt(rawData.substring(startIndex,startIndex+4), 16);
		// Readings from 0x8000 up turn negative: 0xFF9C (65436) gives -100, then -1.00 after
		// dividing by 100.
		if(currentValue >= 0x8000)
			currentValue -= 0x10000;
		// A positive example: 0x01F4 = 500 gives 5.00.
		super.setAmp(currentValue / 100.0f);
	}

	public AmpBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public String getName() {
		return "Internal resistance";
	}
}
