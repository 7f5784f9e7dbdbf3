/*
 * Parses three consecutive 4-character battery temperatures after the marker "1814" and converts
 * them to Celsius when the metric flag is set. The loop limit and step both depend on the block
 * count, but the number of readings comes out the same.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class TemperatureBattCmd extends TalnevanBaseCmd
{
	private boolean m_bMetric = false;

	public TemperatureBattCmd(int numOfBlocks, boolean metric) {
		super("2218143");
		this.numOfBlocks = numOfBlocks;
		m_bMetric = metric;
	}

	public TemperatureBattCmd(TalnevanBaseCmd c) {
		super(c);
	}

	protected void performCalculations() {
		temperatures.clear();

		int startIndex = rawData.indexOf("1814") + 4;
		// Above 39 blocks the limit is 6, but the extra increment below makes the counter step by
		// two. That still gives three readings: i = 0, 2, 4.
		int numTemps = (numOfBlocks > 39) ? 6 : 3;
		for(int i = 0; i < numTemps; ++i) {
			// 0x2000 = 8192 gives 8192 * 0.007 - 58 = -0.66.
			float temp = Integer.parseInt(rawData.substring(startIndex, startIndex + 4), 16) * 0.007f - 58;
			temperatures.add(m_bMetric ? (temp - 32) * 5f / 9f : temp);
			startIndex += 4;
			if(numOfBlocks > 39)
				++i;
		}
	}

	public String getCalculatedResult() {
		return rawData;
	}

	public String getName() {
		return "Block temperature";
	}
}
