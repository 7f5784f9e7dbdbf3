/*
 * Appends to resistances the four-hex-digit words after a 41A marker, each divided by 100: one
 * word for command 01AD1, two otherwise. When the reply is too short or unmarked, it appends 17.0
 * once for each expected word.
 */
package app.obd.command;

import obd.CommandRunner;

public class PairedValueCommand extends CommandRunner {

  public PairedValueCommand() {
    super("01A41");
    
  }
  
  @Override
  protected void performCalculations() {
    int valuesIndex = rawData.indexOf("41A");
    int valueIndex = valuesIndex + 4;

    if (valueIndex != 3 && rawData.length() >= valueIndex + (0 != cmd.compareToIgnoreCase("01AD1") ? 8 : 4)) {
      // Example: 41A406A40708 gives 06A4 = 1700, stored as 17.0, then 0708 = 1800, stored as 18.0.
      int value = Integer.parseInt(rawData.substring(valueIndex, valueIndex + 4), 16);
      resistances.add(value / 100.0f);
      if (0!= cmd.compareToIgnoreCase("01AD1")) {
        value = Integer.parseInt(rawData.substring(valueIndex + 4, valueIndex + 8), 16);
        resistances.add(value / 100.0f);
      }
    }
    else {
      resistances.add(17.0f);
      if (0!= cmd.compareToIgnoreCase("01AD1")) 
        resistances.add(17.0f);
    }
  }

  @Override
  public String getName() {
    return "Internal resistance";
  }
}
