/*
 * Fills the resistance list with one raw byte per block, read consecutively after the marker
 * "1813". The list is cleared at the start of each parse.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class IRBlockCmd extends TalnevanBaseCmd
{
	public IRBlockCmd() {
		super("221813");
	}

	public IRBlockCmd(int numOfBlocks) {
		super("221813");
		this.numOfBlocks = numOfBlocks;
	}

	protected void performCalculations() {
		IRs.clear();

		int startIndex = rawData.indexOf("1813") + 4;
		for(int i = 0; i < numOfBlocks; ++i) {
			// There is no scaling. For example, "3C" is stored as 60.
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
