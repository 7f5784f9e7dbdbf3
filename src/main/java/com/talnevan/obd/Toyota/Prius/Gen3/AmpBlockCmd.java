/*
 * Decodes the reply that follows the marker "6198" into current, charge control and delta SOC. It
 * reads three fixed-width fields in sequence and uses the same scaling as the Gen3 combined
 * command.
 */
package com.talnevan.obd.Toyota.Prius.Gen3;

import com.talnevan.obd.TalnevanBaseCmd;

public class AmpBlockCmd extends TalnevanBaseCmd
{
	public AmpBlockCmd() {
		super("2198");
	}

	protected void performCalculations() {
		int startIndex = rawData.indexOf("6198") + 4;
		int endIndex = startIndex + 4;
		super.setAmp(Integer.parseInt(rawData.substring(startIndex,endIndex), 16) / 100f - 327.68f);
		startIndex = endIndex;
		endIndex = startIndex + 2;
		super.setChargeCtl((Integer.parseInt(rawData.substring(startIndex,endIndex), 16) / 2f - 64f) * 1.34f);
		// Skips one unread byte between charge control and delta SOC.
		startIndex = endIndex + 2;
		endIndex = startIndex + 2;
		// 0x64 = 100 gives a delta SOC of 50.0.
		super.setDeltaSOC(Integer.parseInt(rawData.substring(startIndex,endIndex), 16) / 2f);
	}

	public AmpBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public String getName() {
		return "Internal resistance";
	}
}
