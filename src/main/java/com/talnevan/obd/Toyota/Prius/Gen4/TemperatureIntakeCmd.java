/*
 * Reads one intake temperature right after the marker "180B" and converts it to Celsius when the
 * metric flag is set. The list holds only that single value.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class TemperatureIntakeCmd extends TalnevanBaseCmd
{
	private boolean m_bMetric = false;

	public TemperatureIntakeCmd(TalnevanBaseCmd c) {
		super(c);
	}

	public TemperatureIntakeCmd(boolean Metric) {
		super("22180B1");
		m_bMetric = Metric;
	}

	protected void performCalculations() {
		temperatures.clear();

		int startIndex = rawData.indexOf("180B") + 4;
		// 0x3000 = 12288 gives 12288 * 0.007 - 58 = 28.0.
		float temp = Integer.parseInt(rawData.substring(startIndex, startIndex + 4), 16) * 0.007f - 58;
		temperatures.add(m_bMetric ? (temp - 32) * 5f / 9f : temp);
	}

	public String getCalculatedResult() {
		return rawData;
	}

	public String getName() {
		return "Block temperature";
	}
}
