/*
 * Checks that EventLiveData delivers a value set before anyone observes to an observer on a
 * started ComponentActivity once, and not again to a second observer on the same owner.
 */
package app.battery;

import static org.junit.Assert.assertEquals;

import androidx.activity.ComponentActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLiveDataTest {

    @Test
    public void anEventIsDeliveredOnceAndNotAgainToAnObserverThatSubscribesAfterIt() {
        ComponentActivity screen = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        EventLiveData event = new EventLiveData();
        List<Object> seen = new ArrayList<>();
        event.setValue("saved");
        event.observe(screen, seen::add);
        // the screen's observer again, as after a rotation
        event.observe(screen, seen::add);
        // Both observers add to one list, so a second delivery would make it hold "saved" twice.
        assertEquals(List.of("saved"), seen);
    }
}
