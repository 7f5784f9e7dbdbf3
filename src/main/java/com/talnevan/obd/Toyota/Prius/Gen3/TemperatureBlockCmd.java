/*
 * Parses three 4-character temperature readings after the marker "6187" and converts them to
 * Celsius when the metric flag is set. The list is cleared first, so it holds only the latest
 * three values.
 */
package com.talnevan.obd.Toyota.Prius.Gen3;

import com.talnevan.obd.TalnevanBaseCmd;

public class TemperatureBlockCmd extends TalnevanBaseCmd
{
	private boolean m_bMetric = false;

	public TemperatureBlockCmd(boolean metric) {
		super("2187");
		m_bMetric = metric;
	}

	public TemperatureBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	protected void performCalculations() {
		temperatures.clear();

		// Adding 8 skips the marker and one more 4-character field.
		int startIndex = rawData.indexOf("6187") + 8;
		for(int i = 0; i < 3; ++i) {
			// 0x2000 = 8192 gives 8192 * 0.00703 - 58 = -0.41.
			float temp = Integer.parseInt(rawData.substring(startIndex, startIndex + 4), 16) * 0.00703f - 58;
			temperatures.add(m_bMetric ? (temp - 32) * 5f / 9f : temp);
			startIndex += 4;
		}
	}

	public String getCalculatedResult() {
		return rawData;
	}

	public String getName() {
		return "Block temperature";
	}
}
