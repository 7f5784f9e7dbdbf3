/*
 * Decodes one multi-field reply into SOC, delta SOC, temperatures, current, charge control and
 * per-block resistances and voltages. SOC and delta SOC markers are searched from the start of the
 * string. Each later marker is searched from the end of the previous field, so the field order
 * matters. Any IndexOutOfBoundsException empties the three lists, but scalars set before the
 * failure stay.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class AllInOneBlockCmd extends TalnevanBaseCmd
{
	private boolean m_bMetric = false;

	public AllInOneBlockCmd(int numOfBlocks, boolean metric) {
		super("221F5B180D180B18141F9A1807181B1816");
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

		// One byte divided by 2. For example, 0xC8 = 200 gives 100.0.
		int socStart = rawData.indexOf("1F5B") + 4;
		int socEnd = socStart + 2;
		int deltaStart = rawData.indexOf("180D") + 4;
		int deltaEnd = deltaStart + 2;
		// Skips the marker and the 4-character intake field, which is not parsed here.
		int intakeEnd = rawData.indexOf("180B",deltaEnd) + 4 + 4;
		int tempStart = rawData.indexOf("1814",intakeEnd) + 4;
		// Three 4-character temperatures take 12 characters. Above 38 blocks the span doubles to
		// 24, so the search for later markers starts past the longer block.
		int tempEnd = tempStart + 12;
		if(numOfBlocks > 38)
			tempEnd += 12;
		// Adding 12 skips the marker and 8 further characters before the current value.
		int ampStart = rawData.indexOf("1F9A",tempEnd) + 12;
		int ampEnd = ampStart + 4;
		int chargeStart = rawData.indexOf("1807",ampEnd) + 4;
		int chargeEnd = chargeStart + 4;
		int irStart = rawData.indexOf("181B",chargeEnd) + 4;
		int irEnd = irStart + numOfBlocks * 2;
		// The 4-character marker length is added inside the try block.
		int voltageStart = rawData.indexOf("1816",irEnd);
		try {
			voltageStart += 4;
			super.setSOC(Integer.parseInt(rawData.substring(socStart,socEnd), 16) / 2f);
			super.setDeltaSOC(Integer.parseInt(rawData.substring(deltaStart,deltaEnd), 16) / 2f);

			int numTemps = (numOfBlocks > 38) ? 6 : 3;
			for(int i = 0; i < numTemps; ++i) {

				float temp = Integer.parseInt(rawData.substring(tempStart, tempStart + 4), 16) * 0.007f - 58;
				temperatures.add(m_bMetric ? (temp - 32) * 5f / 9f : temp);
				tempStart += 4;
				// Above 38 blocks the counter steps by two, so the limit of 6 still yields three
				// readings.
				i += ((numOfBlocks > 38)) ? 1 : 0;
			}

			// A first hex digit of A to F selects the /200 scale. For example, 0xA000 = 40960
			// gives 204.8 - 327.68 = -122.88, while 0x8000 = 32768 with /10 gives 0.0.
			if(Integer.parseInt(rawData.substring(ampStart,ampStart + 1), 16) > 9)
				super.setAmp(Integer.parseInt(rawData.substring(ampStart,ampEnd), 16) / 200.0f - 327.68f);
			else
				super.setAmp(Integer.parseInt(rawData.substring(ampStart,ampEnd), 16) / 10.0f - 3276.8f);
			// 0x8000 gives 0.00, and lower raw values come out negative.
			super.setChargeCtl(Integer.parseInt(rawData.substring(chargeStart,chargeEnd), 16) / 100f - 327.68f);


			for(int i = 0; i < numOfBlocks; ++i) {
				// Integer division drops the fraction. For example, 0x2D = 45 gives 4.
				IRs.add(Integer.parseInt(rawData.substring(irStart, irStart + 2), 16) / 10);
				irStart += 2;

				// For example, 50000 * 0.0076 = 380 after rounding, which gives 3.8.
				voltages.add(Math.round(Integer.parseInt(rawData.substring(voltageStart, voltageStart + 4),16) * 0.0076f) / 100f);
				voltageStart += 4;
			}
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
