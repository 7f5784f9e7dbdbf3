/*
 * Reads the one byte after 4191 in the 01911 reply and passes half of it to setModuleResistance.
 */
package app.obd.command;

import obd.CommandRunner;

public class ModuleResistanceCommand extends CommandRunner {

  public ModuleResistanceCommand() {
    super("01911");
    
  }
  
  @Override
  protected void performCalculations() {
    int valuesIndex = rawData.indexOf("4191");
    int valueIndex = valuesIndex + 4;

    // Example: 1F hex = 31 gives 15.5. A valueIndex of 3 means the marker was absent, and then no
    // value is set.
    if (valueIndex != 3 && rawData.length() >= valueIndex + 2) {
      int value = Integer.parseInt(rawData.substring(valueIndex, valueIndex + 2), 16);
      super.setModuleResistance(value / 2.0f);
    }
  }

  @Override
  public String getName() {
    return "Internal resistance";
  }
}
