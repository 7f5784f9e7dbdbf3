/*
 * Runs an availability check when it receives a message whose what is 1, and shows an error
 * notification if the returned code is resolvable; every other message is only logged as a
 * warning. The handler binds to the creating thread's looper, or to the main looper when that
 * thread has none, and runs checks with the application context rather than the context passed in.
 */
package app.availability;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import handler.BaseHandler;

final class AvailabilityHandler extends BaseHandler {
    final AvailabilityChecker availability;
    private final Context appContext;

    public AvailabilityHandler(AvailabilityChecker availability, Context context) {
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        this.availability = availability;
        appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message message) {
        int i = message.what;
        if (i != 1) {
            StringBuilder builder = new StringBuilder(50);
            builder.append("Don't know how to handle this message: ");
            builder.append(i);
            Log.w("GoogleApiAvailability", builder.toString());
            return;
        }

        AvailabilityChecker availability = this.availability;
        int errorCode = availability.checkAvailability(appContext);
        if (availability.isResolvable(errorCode)) {
            this.availability.showErrorNotification(appContext, errorCode);
        }
    }
}
