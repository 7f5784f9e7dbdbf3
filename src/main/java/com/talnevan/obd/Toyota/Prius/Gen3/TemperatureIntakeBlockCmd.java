/*
 * Decodes a single temperature placed right after the marker "6174". It uses the same 0.00703
 * scale and -58 offset as the battery temperatures, with an optional Celsius conversion.
 */
package com.talnevan.obd.Toyota.Prius.Gen3;

import com.talnevan.obd.TalnevanBaseCmd;

public class TemperatureIntakeBlockCmd extends TalnevanBaseCmd
{
	private boolean m_bMetric = false;

	public TemperatureIntakeBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public TemperatureIntakeBlockCmd(boolean Metric) {
		super("2174");
		m_bMetric = Metric;
	}

	protected void performCalculations() {
		temperatures.clear();

		int startIndex = rawData.indexOf("6174") + 4;
		// A raw value of 0x4000 = 16384 gives 16384 * 0.00703 - 58 = 57.2.
		float temp = Integer.parseInt(rawData.substring(startIndex, startIndex + 4), 16) * 0.00703f - 58;
		temperatures.add(m_bMetric ? (temp - 32) * 5f / 9f : temp);
	}

	public String getCalculatedResult() {
		return rawData;
	}

	public String getName() {
		return "Block temperature";
	}
}
