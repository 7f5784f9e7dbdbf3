/*
 * Decodes one combined battery reply into state of charge, per-block voltages and internal
 * resistances, three temperatures, current, charge control and delta SOC. performCalculations
 * finds each section by searching for a short marker, starting just past the end of the previous
 * section, so the sections must appear in that order. Any IndexOutOfBoundsException empties the
 * three lists. Scalar values already set before the failure are kept.
 */
package com.talnevan.obd.Toyota.Prius.Gen3;

import com.talnevan.obd.TalnevanBaseCmd;

public class AllInOneBlockCmd extends TalnevanBaseCmd
{
	/**
	 * When true, temperatures are converted from Fahrenheit to Celsius with (t - 32) * 5 / 9.
	 */
	private boolean m_bMetric = false;

	public AllInOneBlockCmd(int numOfBlocks, boolean metric) {
		super("210181958798");
		this.numOfBlocks = numOfBlocks;
		m_bMetric = metric;
	}

	public AllInOneBlockCmd(TalnevanBaseCmd c) {
		super(c);
	}

	protected void performCalculations() {
		voltages.clear();
		IRs.clear();
		temperatures.clear();

		int startIndex = rawData.indexOf("6101") + 4;
		int endIndex = startIndex + 44;
		int voltageStart = rawData.indexOf("81", endIndex) + 2;
		// Each voltage takes 4 hex characters, plus 8 more. For example, 14 blocks give 56 + 8 =
		// 64.
		int voltageEnd = voltageStart + numOfBlocks * 4 + 8;
		// Above 17 blocks the voltage span is fixed at 68 characters, which is 17 values of 4
		// characters.
		if (numOfBlocks > 17) {
			voltageEnd = voltageStart + 68;
		}
		int irStart = rawData.indexOf("95", voltageEnd) + 2;
		int irEnd = irStart + numOfBlocks * 2;
		// Adding 6 skips the two-character marker and four more characters before the first
		// temperature.
		int tempStart = rawData.indexOf("87", irEnd) + 6;
		// The search for "98" starts after the three 4-character temperatures, so a "98" inside
		// them is not matched.
		int ampStart = rawData.indexOf("98", tempStart + 12) + 2;
		try {
			// The SOC byte is the last 2 of the 44 characters after "6101". For example, 0x80 =
			// 128 gives 128 * 0.3922 = 50.2.
			super.setSOC(Integer.parseInt(rawData.substring(startIndex + 42,endIndex), 16) * 0.3922f);

			for(int i = 0; i < numOfBlocks; ++i) {
				// The raw value is multiplied by 0.122, rounded, then divided by 100. For example,
				// 0x2710 = 10000 gives 1220, so 12.2.
				voltages.add(Math.round(Integer.parseInt(rawData.substring(voltageStart, voltageStart + 4),16) * 0.122f) / 100f);
				voltageStart += 4;

				IRs.add(Integer.parseInt(rawData.substring(irStart, irStart + 2), 16));
				irStart += 2;
			}

			for(int i = 0; i < 3; ++i) {
				float temp = Integer.parseInt(rawData.substring(tempStart, tempStart + 4), 16) * 0.007f - 58;
				temperatures.add(m_bMetric ? (temp - 32) * 5.0f / 9.0f : temp);
				tempStart += 4;
			}

			// The value is offset so that 0x8000 (32768) maps to 0.00 and smaller raw values come
			// out negative.
			super.setAmp(Integer.parseInt(rawData.substring(ampStart,ampStart+4), 16) / 100f - 327.68f);
			ampStart += 4;
			// 0x80 = 128 gives (64 - 64) * 1.34 = 0.
			super.setChargeCtl((Integer.parseInt(rawData.substring(ampStart,ampStart+2), 16) / 2f - 64f) * 1.34f);
			// Moves past the charge-control byte and one more unread byte.
			ampStart += 4;
			super.setDeltaSOC(Integer.parseInt(rawData.substring(ampStart,ampStart+2), 16) / 2f);
		}
		catch(IndexOutOfBoundsException e) {
			voltages.clear();
			IRs.clear();
			temperatures.clear();
		}
	}

	public String getCalculatedResult() {
		return rawData;
	}

	public String getName() {
		return "Block voltages";
	}
}
