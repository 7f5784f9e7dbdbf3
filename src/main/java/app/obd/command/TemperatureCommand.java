/*
 * Converts the three bytes after 41D0 in the 01D01 reply into temperatures, clearing the list
 * first; a short or unmarked reply leaves the list as it was.
 */
package app.obd.command;

import obd.CommandRunner;

public class TemperatureCommand extends CommandRunner {

  boolean metric;

  public TemperatureCommand(boolean metric) {
    super("01D01");
    this.metric = metric;
  }
  
  @Override
  protected void performCalculations() {
    int valuesIndex = rawData.indexOf("41D0");
    int valueIndex = valuesIndex + 4;

    if (valueIndex != 3 && rawData.length() >= valueIndex + 6) {
      temperatures.clear();
      int length = 3;
      for (int i = 0; i < length; i++) {
        // Each pass reads the byte at valueIndex and then moves two characters on. Example: 5A =
        // 90 gives 90 - 40 = 50.0 when metric, otherwise 90 * 1.8 - 40 = 122.0.
        int value = Integer.parseInt(rawData.substring(valueIndex, valueIndex + 2), 16);
        float v = (float) value;
        if (!metric) {
          // convert to Fahrenheit degrees
          v *= 1.8f;
        }

        v -= 40.0f;
        temperatures.add(v);
        
        valueIndex += 2;
      }
    }
  }  
}
