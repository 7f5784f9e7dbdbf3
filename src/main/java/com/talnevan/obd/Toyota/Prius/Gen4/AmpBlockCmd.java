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
		// Readings above 0x8000 turn negative: 0xFF9C (65436) gives -99, then -0.99 after dividing
		// by 100.
		if(currentValue > 0x8000)
			currentValue -= 0xFFFF;
		super.setAmp(currentValue / 100.0f);
	}

	public AmpBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public String getName() {
		return "Internal resistance";
	}
}
