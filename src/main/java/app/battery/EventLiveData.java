package app.battery;

import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

public class EventLiveData extends MutableLiveData {

   private final AtomicBoolean pending = new AtomicBoolean(false);

   @Override
    public void setValue(Object value) {
        // The flag is raised before the value is handed to super.setValue.
        pending.set(true);
        super.setValue(value);
    }
}
