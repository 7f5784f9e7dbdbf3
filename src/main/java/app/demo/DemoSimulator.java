/*
 * Replays rows of ValueTable as if they were live readings: each getter reads one column of the
 * current row, and advanceIndex steps to the next row, wrapping back to row 0 after row 195.
 */
package app.demo;

import java.util.ArrayList;
import java.util.List;

public class DemoSimulator {
  
  /**
   * Static, so all instances share one position; each constructor resets it to row 0.
   */
  static int index = 0;

  /** The metric setting: the table holds mph and °F, turned into km/h and °C when it is set. */
  boolean metric;

  public DemoSimulator(boolean metric) {
    index = 0;
    this.metric = metric;
  }
  
  public Float getPressure() {
    return (float) ValueTable.values[index][36];
  }

  public Float getVoltage() {
    return (float) ValueTable.values[index][35];
  }

  public Float getCurrent() {
    return (float) ValueTable.values[index][34];
  }

  public Float getPower() {
    return (float) ValueTable.values[index][37];
  }

  /**
   * Columns 15 to 28, each rounded to the nearest int.
   */
  public List getIntegerValues() {
    List list = new ArrayList();
    for (int i = 0; i < 14; i++) {
      list.add((int)Math.round(ValueTable.values[index][15 + i]));
    }
    return list;
  }

  public int getErrorCode() {
    return 0;        
  }

  public String getStatus() {
    return "Demo in progress";
  }

  public Float getLevel() {
    return (float) ValueTable.values[index][33];
  }

  /**
   * Column 0, scaled by 1.6 in metric mode; for example, 10 becomes 16.
   */
  public Float getDistance() {
    float dist = (float) ValueTable.values[index][0];
    if (metric) dist *= 1.6f;
    return dist;
  }

  /**
   * Columns 30 to 32; in metric mode, 212 becomes (212 - 32) * 5 / 9 = 100.
   */
  public List getTemperatures() {
    List list = new ArrayList();
    for (int i = 1; i < 4; i++) {
      float tempC = (float) ValueTable.values[index][29 + i];
      // Fahrenheit to Celsius
      if (metric)
        tempC = (tempC - 32) * 5/9;
      
      list.add(tempC);
    }
    return list;
  }

  /**
   * Columns 1 to 14, read as floats.
   */
  public List getSamples() {
    List list = new ArrayList();
    for (int i = 0; i < 14; i++)
      list.add((float) ValueTable.values[index][1 + i]);
    return list;
  }
  
  public void advanceIndex() {
    if (index < 195)
      index++;
    else 
      index = 0;
  }
}
