/*
 * Reads the reply to 01A31 and stores a value taken from the two bytes after the 41A3 marker.
 */
package app.obd.command;

import obd.CommandRunner;

public class AmpBlockCommand extends CommandRunner {

  public AmpBlockCommand() {
    super("01A31");

  }

  @Override
  protected void performCalculations() {
    int valuesIndex = rawData.indexOf("41A3");
    int valueIndex = valuesIndex + 4;

    // A missing marker makes indexOf return -1, giving valueIndex 3. Example: 3200 hex is 12800,
    // giving 12800 / 100 - 128 = 0.
    if (valueIndex != 3 && rawData.length() >= valueIndex + 4) {
      int voltage = Integer.parseInt(rawData.substring(valueIndex, valueIndex + 4), 16);
      super.setAmpBlock(voltage / 100.0f - 128.0f);
    }
  }

  @Override
  public String getName() {
    return "AmpBlockCmd";
  }  
}
