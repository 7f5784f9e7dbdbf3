package app.battery;

import androidx.lifecycle.n_2;

import java.util.concurrent.atomic.AtomicBoolean;

public class EventLiveData extends n_2 {

   private final AtomicBoolean pending = new AtomicBoolean(false);

   @Override
    public void k(Object value) {
        // The flag is raised before the value is handed to super.k.
        pending.set(true);
        super.k(value);
    }
}
