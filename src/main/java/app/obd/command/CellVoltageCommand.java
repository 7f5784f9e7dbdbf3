/*
 * Parses the reply to 01CA1 into two values, set through setCellVoltage1 and setCellVoltage2.
 */
package app.obd.command;

import obd.CommandRunner;

public class CellVoltageCommand extends CommandRunner {

  public CellVoltageCommand() {
    super("01CA1");

  }

  @Override
  protected void performCalculations() {
    int valuesIndex = rawData.indexOf("41CA");
    // Skips the four-character 41CA marker plus one more byte before the two value bytes.
    int valueIndex = valuesIndex + 6;

    // A missing marker gives valueIndex 5, so parsing is skipped. Two bytes must follow.
    if (valueIndex != 5 && rawData.length() >= valueIndex + 4) {
      // Each byte is scaled by 0.214; for example, 64 hex = 100 gives 21.4.
      int voltage = Integer.parseInt(rawData.substring(valueIndex, valueIndex + 2), 16);
      super.setCellVoltage1(0.214f * voltage);
      
      voltage = Integer.parseInt(rawData.substring(valueIndex + 2, valueIndex + 4), 16);
      super.setCellVoltage2(0.214f * voltage);            
    }
  }
}
