package app.obd.probe;

import java.io.IOException;
import java.util.List;

import app.obd.BlockVoltageCommand;
import app.obd.BlockVoltageScaledCommand;
import obd.CommandRunner;
import gen3.Gen3BlockVoltagesCommand;
import battery.telemetry.BlockVoltages;

/**
 * Probes the adapter for the vehicle generation and cell layout. Each probe sets a header with an
 * ATSH command, sends one request and searches the reply for a marker.
 */
public class VehicleGenerationDetector {

	/**
	 * Reads the cell count for the detected generation and sets the blade count and flags.
	 * Returns false when the response does not hold the expected data.
	 */

	private boolean readBatteryCells(CommandRunner buffer, ObdConnection connection)
		throws IOException, InterruptedException {

		// Each failed cell read below adds 100 to responseDelay, so detect's retries wait longer,
		// e.g. 200, then 300, then 400.
		buffer.setResponseTimeDelay(connection.responseDelay);

		// Gen1 needs no further reads
		switch( connection.protocol ){
			case "Gen1":
				return true;
			case "Gen2_5":
				buffer.sendAtCommand("ATSH7E2", connection.getInputStream(), connection.getOutputStream());
				break;
			case "Gen3":
				buffer.sendAtCommand("ATSH7E2", connection.getInputStream(), connection.getOutputStream());
				break;
			case "Gen4":
				buffer.sendAtCommand("ATSH7D2", connection.getInputStream(), connection.getOutputStream());
				break;
			case "Gen4_5":
				buffer.sendAtCommand("ATSH747", connection.getInputStream(), connection.getOutputStream());
				break;
			default:
				buffer.sendAtCommand("ATSH7E3", connection.getInputStream(), connection.getOutputStream());
		}

		// offset counts from the marker to the first cell byte. 4 skips the four-character marker
		// itself, and the default 34 also skips data after it.
		String result;
		int index;
		int offset;
		switch( connection.protocol ){
			case "Gen3":
				buffer.sendCommand("2195", connection.getInputStream(), connection.getOutputStream());
				result = buffer.getCalculatedResult();
				index = result.indexOf("6195");
				offset = 4;
				break;
			case "Gen4":
				buffer.sendCommand("221813", connection.getInputStream(), connection.getOutputStream());
				result = buffer.getCalculatedResult();
				index = result.indexOf("1813");
				offset = 4;
				break;
			case "Gen4_5":
				// Gen4_5 can send up to two extra requests before the cell read.
				// checkShortResponse runs only when hasExtendedData returns false.
				if (hasExtendedData(buffer, connection) || checkShortResponse(buffer, connection)) {
					buffer.sendCommand("22182F", connection.getInputStream(), connection.getOutputStream());
					result = buffer.getCalculatedResult();
					index = result.indexOf("182F");
				} else {
					buffer.sendCommand("22181B", connection.getInputStream(), connection.getOutputStream());
					result = buffer.getCalculatedResult();
					index = result.indexOf("181B");
				}
				offset = 4;
				break;
			default:
				buffer.sendCommand("21D0", connection.getInputStream(), connection.getOutputStream());
				result = buffer.getCalculatedResult();
				index = result.indexOf("61D0");
				offset = 34;
		}

		// A missing marker is not fatal: the longer delay and the false return let detect try
		// again.
		if ( index < 0 ){
			connection.responseDelay += 100;
			connection.errorMessage = "reconnect failed to " + connection.protocol;
			return false;
		}
		// Count the blocks in blockCount
		connection.blockCount = 0;
		int length = result.length();
		String item;
		// At most 100 cells are counted. Counting stops at the first byte outside 1..59 or when
		// fewer than two characters remain. A non-hex pair throws NumberFormatException. Example:
		// "0F1E00" after the offset counts two cells.
		for (int i = 0; i < 100; i++) {
			// two hex digits per cell, stop at the first value outside 1..59
			if ( (index + offset + 2) <= length ) {
				item = result.substring(index + offset, index + offset + 2);
				offset = offset + 2;
				int val = Integer.parseInt(item, 16);
				if (val <= 0 || val >= 60) {
					break;
				}
				connection.blockCount += 1;
			} else {
				break;
			}
		}
		// This is cleared before the checks below, so a success leaves no old text. The under-7
		// branch sets its own text.
		connection.errorMessage = "";

		// Fewer than 7 cells counts as a bad adapter. The count is forced to 10 and the blade
		// count to 20, yet the method still returns true. A count of 7, or of 9 and above other
		// than 15, falls to the last branch.
		if( connection.blockCount < 7) {
			connection.initialized = true;
			connection.errorMessage = "bad_adapter";
			connection.blockCount = 10;
			connection.bladeCount = 20;
		}else if( connection.blockCount == 8){
			connection.bladeCount = 56;
			connection.ecuFound = ! hasExtendedData(buffer, connection);
		}else {
			if (connection.blockCount == 15) {
				connection.vinChecked = true;
				connection.bladeCount = connection.blockCount * 2;
			} else {
				if (connection.protocol == "Gen4") {
					// Cells below 19.2 take two bytes, the others four
					CommandRunner obd = new BlockVoltageCommand(connection.blockCount);
					obd.execute(connection.responseDelay, connection.getInputStream(), connection.getOutputStream());
					// cellWidths and the reader's values need at least blockCount entries.
					// Example: cells reading 18.0 and 20.0 give widths 1 and 2 and a blade count
					// of 6.
					int blades = 0;
					for (int i = 0; i < connection.blockCount; i++) {
						if (obd.getValues().get(i) < 19.2) {
							connection.cellWidths[i] = 1;
							blades += 2;
						} else {
							connection.cellWidths[i] = 2;
							blades += 4;
						}
					}
					connection.bladeCount = blades;
					connection.isGen4 = true;
				} else if (connection.protocol == "Gen4_5") {
					connection.isGen4_5 = true;
					// Gen4_5 uses one unit per cell and the other protocols two, so 12 cells give
					// 12 here and 24 below.
					connection.bladeCount = connection.blockCount;
				} else {
					connection.bladeCount = connection.blockCount * 2;
				}
			}
		}

		// This also runs after the bad-adapter branch, where the forced count of 10 clears
		// mixedCell.
		updateMixedCell(connection);
		return true;
	}

	/**
	 * Detection starts at Gen3. Each failed check calls the next in the order Gen3, Gen2, Gen2_5,
	 * Gen4, Gen4_5, Gen1 and appends its reply to errorMessage.
	 */
	private boolean detectGeneration(CommandRunner buffer, ObdConnection connection)
		throws IOException, InterruptedException {
		return checkGen3(buffer, connection);
	}


	/**
	 * Gen1 gets only its header. A protocol not listed sends no header, so the request goes out
	 * under the last header set.
	 */
	private static void readVehicleCode(CommandRunner buffer, ObdConnection connection)
		throws IOException, InterruptedException {

		switch (connection.protocol) {
			case "Gen1":
				buffer.sendAtCommand("ATSH8410F1", connection.getInputStream(), connection.getOutputStream());
				return;
			case "Gen2":
			case "Gen2_5":
			case "Gen3":
				buffer.sendAtCommand("ATSH7E0", connection.getInputStream(), connection.getOutputStream());
				break;
			case "Gen4":
			case "Gen4_5":
				buffer.sendAtCommand("ATSH7DF", connection.getInputStream(), connection.getOutputStream());
				break;
		}

		StringBuilder code = new StringBuilder();
		String result;
		int index;
		int i;
		buffer.sendCommand("21C13", connection.getInputStream(), connection.getOutputStream());
		result = buffer.getCalculatedResult();
		index = result.indexOf("61C1");
		String tempcode = "";
		// After the marker, seven hex pairs become model characters and six become engine
		// characters. Each pair is turned into one char by its code, e.g. "41" becomes 'A'. The
		// marker and the 14 pairs take 32 characters.
		if( index >= 0 && ! result.isEmpty() && result.length() >= index + 32){
			index += 4;
			code.append(connection.protocol);
			code.append(",Model:");
			for (i = 0; i < 7; i++) {
				tempcode = result.substring(index + i * 2, index + i * 2 + 2);
				code.append(Character.toString((char) Integer.parseInt(tempcode, 16)));
			}
			code.append(",Engine:");
			for (i = 7; i < 13; i++) {
				tempcode = result.substring(index + i * 2, index + i * 2 + 2);
				code.append(Character.toString((char) Integer.parseInt(tempcode, 16)));
			}
			// The next pair is added with every '0' removed, so "30" adds "3" and "00" adds
			// nothing.
			code.append(result.substring(index+26, index+28).replace("0",""));
		}else {
			code.append(connection.protocol);
			code.append(",");
			code.append("NOCODE");
		}

		connection.lastStatus = code.toString();
		connection.errorMessage = "analyzeVehicleCode, " + code.toString();
	}


	/**
	 * Gen1 is last in the chain. It assigns errorMessage instead of appending, so when every probe
	 * fails only the Gen1 reply remains.
	 */
	private boolean checkGen1(CommandRunner buffer, ObdConnection connection)
		throws IOException, InterruptedException {
		buffer.sendAtCommand("ATSH84D5F1", connection.getInputStream(), connection.getOutputStream());
		buffer.sendCommand("01A4", connection.getInputStream(), connection.getOutputStream());
		String response = buffer.getCalculatedResult();
		if (response.toUpperCase().contains("41A4")) {
			connection.protocol = "Gen1";
			connection.isGen1 = true;
			buffer.sendAtCommand("ATSP3", connection.getInputStream(), connection.getOutputStream());
			buffer.sendCommand("01AB1", connection.getInputStream(), connection.getOutputStream());
			response = buffer.getCalculatedResult();

			int index = response.indexOf("41AB");
			// Four hex digits starting eight characters after the marker. A value of 0 means 15
			// cells and blade count 30; any other value means 19 cells and 38.
			int battery_type = Integer.parseInt(response.substring(index + 8, index + 12), 16);
			if (battery_type == 0) {
				connection.blockCount = 15;
				connection.bladeCount = 30;
			} else {
				connection.blockCount = 19;
				connection.bladeCount = 38;
			}
			return true;
		}
		else {
			connection.errorMessage = "Gen1: " + response;
			return false;
		}
	}

	private boolean checkGen2(CommandRunner buffer, ObdConnection connection)
		throws IOException, InterruptedException {
		buffer.sendAtCommand("ATSH7E3", connection.getInputStream(), connection.getOutputStream());
		buffer.sendCommand("21CE", connection.getInputStream(), connection.getOutputStream());
		String response = buffer.getCalculatedResult();
		if (response.toUpperCase().contains("61CE")) {
			connection.protocol = "Gen2";
			return true;
		}
		else {
			connection.errorMessage += ", Gen2:" + response;
			return checkGen2_5(buffer, connection);
		}
	}

	private boolean checkGen2_5(CommandRunner buffer, ObdConnection connection)
		throws IOException, InterruptedException {
		String command = "ATSH7E2";
		buffer.sendAtCommand(command, connection.getInputStream(), connection.getOutputStream());
		buffer.sendCommand("21CE", connection.getInputStream(), connection.getOutputStream());
		String response = buffer.getCalculatedResult();
		if (response.toUpperCase().contains("61CE")) {
			connection.protocol = "Gen2_5";
			return true;
		}
		else {
			connection.errorMessage += ", Gen2_5:" + response;
			return checkGen4(buffer, connection);
		}
	}

	private boolean checkGen3(CommandRunner buffer, ObdConnection connection)
		throws IOException, InterruptedException {
		String command = "ATSH7E2";
		buffer.sendAtCommand(command, connection.getInputStream(), connection.getOutputStream());
		buffer.sendCommand("2181", connection.getInputStream(), connection.getOutputStream());
		String response = buffer.getCalculatedResult();
		if (response.contains("6181")) {
			connection.protocol = "Gen3";
			return true;
		} else {
			connection.errorMessage += ", Gen3:" + response;
			return checkGen2(buffer, connection );
		}
	}

	private boolean checkGen4(CommandRunner buffer, ObdConnection connection)
		throws IOException, InterruptedException {

		buffer.sendAtCommand("ATSH7D2", connection.getInputStream(), connection.getOutputStream());
		buffer.sendCommand("221809", connection.getInputStream(), connection.getOutputStream());
		String response = buffer.getCalculatedResult();
		if (response.toUpperCase().contains("1809") && !response.toUpperCase().contains("2213")) {
			connection.protocol = "Gen4";
			readGen4HigherTrim(buffer, connection);
			return true;
		}
		else {
			connection.errorMessage += ", Gen4:" + response;
			return checkGen4_5(buffer, connection);
		}
	}

	private void readGen4HigherTrim(CommandRunner buffer, ObdConnection connection)
		throws IOException, InterruptedException {
		buffer.sendAtCommand("ATSH" + "7D2", connection.getInputStream(), connection.getOutputStream());
		buffer.sendCommand("221F9A", connection.getInputStream(), connection.getOutputStream());
		String response = buffer.getCalculatedResult();
		int index = response.indexOf("1F9A");
		// Only the single hex digit twelve characters after the marker start counts. Values 4 to
		// 11 set the flag, so "8" sets it and "C" does not. A reply without that digit counts as 0.
		int value = index < 0 || response.length() < index + 13 ? 0 : Integer.parseInt(response.substring(index+12, index+13), 16);
		connection.isGen4HigherTrim = (value > 3 && value < 12);	//  12 = 0xC
	}

	private boolean checkGen4_5(CommandRunner buffer, ObdConnection connection)
		throws IOException, InterruptedException {
		buffer.sendAtCommand("ATSH747", connection.getInputStream(), connection.getOutputStream());
		buffer.sendCommand("221F9A", connection.getInputStream(), connection.getOutputStream());
		String response = buffer.getCalculatedResult();
		if (response.toUpperCase().contains("1F9A") && !response.toUpperCase().contains("2213")) {
				connection.protocol = "Gen4_5";
				return true;
			} else {
				connection.errorMessage += ", Gen4_5:" + response;
				return checkGen1(buffer, connection);
			}
	}


	/**
	 * With 15 cells, reads the block voltages and sets the mixed-cell flag when the
	 * first value is above 18 and the last one below 18.
	 */

	public void updateMixedCell(ObdConnection connection)
	throws IOException, InterruptedException {
	     // Only 15-cell packs are checked. Any other count clears the flag without sending a
	     // request.
	     if( connection.blockCount != 15){
	         connection.mixedCell = false;
	         return;
         }

		 CommandRunner obd;
		 switch (connection.protocol){
			 case "Gen3":
				 obd = new Gen3BlockVoltagesCommand(connection.blockCount);
				 break;
			 case "Gen4":
				 obd = new BlockVoltageCommand(connection.blockCount);
				 break;
			 case "Gen4_5":
				 obd = new BlockVoltageScaledCommand(connection.blockCount);
				 break;
			 default:
				 obd = new BlockVoltages(connection.blockCount);
		 }
		obd.execute(connection.responseDelay, connection.getInputStream(), connection.getOutputStream());

		List<Float> buff = obd.getValues();
		final int size = buff.size();
	     // Index 1 is the second value and is compared with the last, so at least two values are
	     // needed.
	     if( buff.get(1) > 18f && buff.get(size-1) < 18f){
	         connection.mixedCell = true;
	     }else{
	         connection.mixedCell = false;
	     }

     }


	/**
	 * Sets the short response flag when fewer than 16 characters follow "181B".
	 */

	public boolean checkShortResponse(CommandRunner buffer, ObdConnection connection)
	throws IOException, InterruptedException {
		int index;
		buffer.sendCommand("22181B", connection.getInputStream(), connection.getOutputStream());
		String data = buffer.getCalculatedResult();
		// When the marker is missing, indexOf gives -1 and counting starts at character 3. Sixteen
		// characters are eight hex bytes.
		index = data.indexOf("181B")  + 4;
		connection.spacesOff = (data.length() - index) < 16;
		return connection.spacesOff;
	}

	/**
	 * Check if OBD2 is responsive for flagging purposes
	 */

	public boolean isObd2Responsive(CommandRunner buffer, ObdConnection connection)
		throws IOException, InterruptedException {
		buffer.setResponseTimeDelay(connection.responseDelay);
		// No request is sent once the bad-adapter branch has set initialized, nor for Gen1, Gen4
		// or Gen4_5.
		if (connection.initialized){
			return false;
		}

		String response;
		switch (connection.protocol) {
			case "Gen1":
				return false;
			case "Gen3":
				buffer.sendMultiCommand("210181958798", connection.getInputStream(), connection.getOutputStream());
				response = buffer.getCalculatedResult();
				if( response.contains("6101") && response.contains("81") && response.contains("95") && response.contains("87") && response.contains("98"))
					return true;
				else
					connection.errorMessage = "OBD2 is slow";
				return false;
			case "Gen4":
			case "Gen4_5":
				return false;
			default:
			{
				buffer.sendMultiCommand("21CED0CF", connection.getInputStream(), connection.getOutputStream());
				response = buffer.getCalculatedResult();
				if (response.contains("61CE") && response.contains("D0") && response.contains("CF")) {
					return true;
				} else {
					connection.errorMessage = "OBD2 is slow";
					return false;
				}
			}
		}
	}


	/**
	 * Checks whether the response holds more than 12 four-digit values after its header.
	 */

	public boolean hasExtendedData(CommandRunner buffer, ObdConnection connection)
		throws IOException, InterruptedException {
		int index;

		String data;
		// Only the flag for the current protocol family is updated, but both flags are ORed on
		// return, so a flag left true by an earlier call still gives true.
		if (connection.protocol == "Gen4" || connection.protocol == "Gen4_5") {
			buffer.sendCommand("221814", connection.getInputStream(), connection.getOutputStream());
			data = buffer.getCalculatedResult();
			index = data.indexOf("1814")  + 4;
			// This counts four-character groups after the marker: 52 characters give 13 and true,
			// while 48 give 12 and false.
			connection.headerSet = (((data.length() - index)/ 4) > 12);
		}else{
			buffer.sendCommand("2187", connection.getInputStream(), connection.getOutputStream());
			data = buffer.getCalculatedResult();
			index = data.indexOf("6187")  + 4;
			connection.dtcRead =  (((data.length() - index)/ 4) > 12);
		}

		return (connection.headerSet | connection.dtcRead);
	}


	/**
	 * Reads the vehicle code, then tries the battery cell read up to three times.
	 */

	public boolean detect(CommandRunner buffer, ObdConnection connection)
	throws IOException, InterruptedException {

		// The vehicle code is read once, then up to three cell reads follow, each failure raising
		// responseDelay by 100.
		readVehicleCode(buffer, connection);

		if( readBatteryCells(buffer, connection)){
			return true;
		}
		if( readBatteryCells(buffer, connection)){
			return true;
		}
		return readBatteryCells(buffer, connection);
	}

	/**
	 * Only the generation is identified here. Cell count and blade count are left to detect.
	 */
	public boolean tryDetect(CommandRunner buffer, ObdConnection connection)
	throws IOException, InterruptedException {
		if( ! detectGeneration(buffer, connection) ){
			return false;
		}
		return true;
	}


}
