/*
 * Appends hex bytes from a reply carrying the 41C marker to pagingValues: three bytes for command
 * 01CE1, four otherwise. When the reply is too short or lacks the marker, it appends the same
 * number of 21s, so the count added does not depend on whether parsing succeeded.
 */
package app.obd.command;

import obd.CommandRunner;

public class MultiValueCommand extends CommandRunner {

  public MultiValueCommand() {
    super("01CA1");

  }

  @Override
  protected void performCalculations() {
    int valuesIndex = rawData.indexOf("41C");
    // Offset 4 skips the three-character 41C and the PID character that follows it.
    int valueIndex = valuesIndex + 4;

    // Three bytes must follow, or four unless the command is 01CE1.
    if (valueIndex != 3 && rawData.length() >= valueIndex + (0 != cmd.compareToIgnoreCase("01CE1") ? 8 : 6)) {
      // Example: after 41CA, the digits 15161718 append 21, 22, 23 and 24.
      pagingValues.add(Integer.parseInt(rawData.substring(valueIndex, valueIndex + 2), 16));
      pagingValues.add(Integer.parseInt(rawData.substring(valueIndex + 2, valueIndex + 4), 16));
      pagingValues.add(Integer.parseInt(rawData.substring(valueIndex + 4, valueIndex + 6), 16));
      if (0 != cmd.compareToIgnoreCase("01CE1")) 
        pagingValues.add(Integer.parseInt(rawData.substring(valueIndex + 6, valueIndex + 8), 16));
    }
    else {
      // no data returned, just use default values
      pagingValues.add(21);
      pagingValues.add(21);
      pagingValues.add(21);
      if (0 != cmd.compareToIgnoreCase("01CE1")) 
        pagingValues.add(21);
    }
  }
}
