/*
 * Decodes consecutive 4-character block voltages after the marker "6181". The number of readings
 * is set by numOfBlocks, so the no-argument constructor leaves that count to the base class.
 */
package com.talnevan.obd.Toyota.Prius.Gen3;

import com.talnevan.obd.TalnevanBaseCmd;

public class VoltageBlockCmd extends TalnevanBaseCmd
{
	public VoltageBlockCmd() {
		super("21 81");
	}

	public VoltageBlockCmd(int numOfBlocks) {
		super("2181");
		this.numOfBlocks = numOfBlocks;
	}

	protected void performCalculations() {
		voltages.clear();

		int startIndex = rawData.indexOf("6181") + 4;
		for(int i = 0; i < numOfBlocks; ++i) {
			// Rounding after multiplying by 0.122, then dividing by 100, keeps two decimals. For
			// example, 0x2800 = 10240 gives 1249 and then 12.49.
			voltages.add(Math.round(Integer.parseInt(rawData.substring(startIndex, startIndex + 4),16) * 0.122f) / 100f);
			startIndex += 4;
		}
	}

	public VoltageBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public String getCalculatedResult() {
		return rawData;
	}

	public String getName() {
		return "Block voltages";
	}
}
