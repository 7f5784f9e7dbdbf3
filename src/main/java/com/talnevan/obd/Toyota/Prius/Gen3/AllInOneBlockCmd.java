package com.talnevan.obd.Toyota.Prius.Gen3;

import com.talnevan.obd.TalnevanBaseCmd;

/**
 * Parses one combined response into SOC, per-block voltages and IRs, three temperatures, current,
 * charge control and delta SOC.
 */
public class AllInOneBlockCmd extends TalnevanBaseCmd
{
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
		// Each marker is searched from the end of the previous section, so the same hex pair
		// inside earlier data is not matched.
		int startIndex2 = rawData.indexOf("81", endIndex) + 2;
		int endIndex2 = startIndex2 + numOfBlocks * 4 + 8;
		// Above 17 blocks, the point where the next search starts is capped at 68 chars past the
		// voltage start.
		if (numOfBlocks > 17) {
			endIndex2 = startIndex2 + 68;
		}
		int startIndex3 = rawData.indexOf("95", endIndex2) + 2;
		int endIndex3 = startIndex3 + numOfBlocks * 2;
		int startIndex4 = rawData.indexOf("87", endIndex3) + 6;
		int startIndex5 = rawData.indexOf("98", startIndex4 + 12) + 2;
		try {
			super.setSOC(Integer.parseInt(rawData.substring(startIndex + 42,endIndex), 16) * 0.3922f);

			for(int i = 0; i < numOfBlocks; ++i) {
				voltages.add((float)Math.round(Integer.parseInt(rawData.substring(startIndex2, startIndex2 + 4),16) * 0.122f) / 100f);
				startIndex2 += 4;

				IRs.add(Integer.parseInt(rawData.substring(startIndex3, startIndex3 + 2), 16));
				startIndex3 += 2;
			}

			for(int i = 0; i < 3; ++i) {
				float temp = Integer.parseInt(rawData.substring(startIndex4, startIndex4 + 4), 16) * 0.007f - 58;
				temperatures.add(m_bMetric ? (temp - 32) * 5.0f / 9.0f : temp);
				startIndex4 += 4;
			}

			super.setAmp(Integer.parseInt(rawData.substring(startIndex5,startIndex5+4), 16) / 100f - 327.68f);
			startIndex5 += 4;
			super.setChargeCtl((Integer.parseInt(rawData.substring(startIndex5,startIndex5+2), 16) / 2f - 64f) * 1.34f);
			startIndex5 += 4;
			super.setDeltaSOC(Integer.parseInt(rawData.substring(startIndex5,startIndex5+2), 16) / 2f);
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
