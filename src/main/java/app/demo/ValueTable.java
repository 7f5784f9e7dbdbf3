/*
 * Parses the bundled CSV into a static table of doubles the first time the class is used; each
 * line that is neither blank nor starting with # becomes one row, in file order.
 */
package app.demo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The demo's recorded drive, read once from ValueTable.csv beside this class: one row per
 * refresh, columns as DemoSimulator reads them.
 */
public class ValueTable {

  public static final double[][] values = load();

  private static double[][] load() {
    List<double[]> rows = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        ValueTable.class.getResourceAsStream("ValueTable.csv"), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.isEmpty() || line.startsWith("#"))
          continue;
        // Rows may differ in length, e.g. "1.5,2" becomes {1.5, 2.0}, and a cell that is not a
        // number throws NumberFormatException out of class initialisation.
        String[] cells = line.split(",");
        double[] row = new double[cells.length];
        for (int i = 0; i < cells.length; i++)
          row[i] = Double.parseDouble(cells[i]);
        rows.add(row);
      }
    } catch (IOException e) {
      // Because this runs during static initialisation, the first use of ValueTable fails with an
      // ExceptionInInitializerError.
      throw new IllegalStateException("demo data unreadable", e);
    }
    return rows.toArray(new double[0][]);
  }
}
