/*
 * Parses one unscaled byte per block after the marker "6195" into the resistance list. The block
 * count comes from the int constructor. The list is cleared before each parse.
 */
package com.talnevan.obd.Toyota.Prius.Gen3;

import com.talnevan.obd.TalnevanBaseCmd;

public class IRBlockCmd extends TalnevanBaseCmd
{
	public IRBlockCmd() {
		super("2195");
	}

	public IRBlockCmd(int numOfBlocks) {
		super("2195");
		this.numOfBlocks = numOfBlocks;
	}

	protected void performCalculations() {
		IRs.clear();

		int startIndex = rawData.indexOf("6195") + 4;
		for(int i = 0; i < numOfBlocks; ++i) {
			// Each 2-character hex byte is stored as is. For example, "1E" gives 30.
			IRs.add(Integer.parseInt(rawData.substring(startIndex, startIndex + 2), 16));
			startIndex += 2;
		}
	}

	public IRBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public String getName() {
		return "Internal resistance";
	}
}
