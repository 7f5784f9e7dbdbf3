/*
 * Reads one byte per block after the marker "181B" and stores a tenth of each value using integer
 * division. The list is cleared first.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class IRLithiumBlockCmd extends TalnevanBaseCmd
{
	public IRLithiumBlockCmd() {
		super("22181B9");
	}

	public IRLithiumBlockCmd(int numOfBlocks) {
		super("22181B");
		this.numOfBlocks = numOfBlocks;
	}

	protected void performCalculations() {
		IRs.clear();

		int startIndex = rawData.indexOf("181B") + 4;
		for(int i = 0; i < numOfBlocks; ++i) {
			// Integer division truncates. For example, 0x19 = 25 gives 2.
			IRs.add(Integer.parseInt(rawData.substring(startIndex, startIndex + 2), 16) / 10);
			startIndex += 2;
		}
	}

	public IRLithiumBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public String getName() {
		return "Internal resistance";
	}
}
