/*
 * In Demo protocol each VehicleDataReader refresh takes the next row of the 196-row ValueTable,
 * and this test checks both the order of the rows and the wrap back to the start.
 */
package app.ecu;

import static org.junit.Assert.assertEquals;

import app.demo.ValueTable;
import app.obd.probe.ObdConnection;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class DemoPlaybackTest {

    @Test
    public void demoRowsAdvanceOnEachRefreshAndWrap() throws Exception {
        ObdConnection.protocol = "Demo";
        VehicleDataReader reader = new VehicleDataReader();
        List<Object> firstPass = new ArrayList<>();
        for (int i = 0; i < 196; i++) {
            reader.refresh();
            firstPass.add(reader.getPrimaryValues());
        }
        assertEquals(196, ValueTable.values.length);
        // The first refresh shows row 1, not row 0, so the 196th refresh shows row 0 and the 197th
        // is back at row 1, which equals the first pass's first result.
        assertEquals((float) ValueTable.values[1][1], (Float) ((List) firstPass.get(0)).get(0), 0f);
        assertEquals((float) ValueTable.values[0][1], (Float) ((List) firstPass.get(195)).get(0), 0f);
        reader.refresh();
        assertEquals(firstPass.get(0), reader.getPrimaryValues());
    }
}
