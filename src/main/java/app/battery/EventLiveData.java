package app.battery;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class EventLiveData extends MutableLiveData {

   private final AtomicBoolean pending = new AtomicBoolean(false);

   @Override
    public void setValue(Object value) {
        // The flag is raised before the value is handed to super.setValue.
        pending.set(true);
        super.setValue(value);
    }

   @Override
    public void observe(LifecycleOwner owner, final Observer observer) {
        // Each value reaches one observer once: the first delivery clears the flag, so an
        // observer that subscribes again later does not get the same value.
        super.observe(owner, new Observer() {
            @Override
            public void onChanged(Object value) {
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(value);
                }
            }
        });
    }
}
