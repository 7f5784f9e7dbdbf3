/*
 * Reads the saved Google sign-in account from the private shared-preferences file
 * com.google.android.gms.signin through one lazily created shared instance. getInstance builds
 * that instance under a static lock from the application context. getSignInAccount then makes two
 * lookups through readString, which holds a per-instance lock around each read.
 */
package auth.signin.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

import util.Checks;

public class GoogleSignInCache {

    private static GoogleSignInCache instance;
    private static final Lock instanceLock = new ReentrantLock();
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences preferences;

    GoogleSignInCache(Context context) {
        this.preferences = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * Later calls return the instance built on the first call, whatever context they pass.
     */
    public static GoogleSignInCache getInstance(Context context) {
        Checks.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                instance = new GoogleSignInCache(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    private static final String composeKey(String prefix, String email) {
        return prefix + ":" + email;
    }

    /**
     * The value under defaultGoogleSignInAccount becomes the suffix of a second key,
     * googleSignInAccount:<value>, and that key's entry is passed to GoogleSignInAccount.m. An
     * empty or missing first value, a missing second entry or a JSONException each yield null.
     */
    public GoogleSignInAccount getSignInAccount() {
        String json = readString("defaultGoogleSignInAccount");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        String clientId = readString(composeKey("googleSignInAccount", json));
        GoogleSignInAccount result = null;
        if (clientId != null) {
            try {
                result = GoogleSignInAccount.m(clientId);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    protected final String readString(String clientId) {
        lock.lock();
        try {
            return preferences.getString(clientId, null);
        } finally {
            lock.unlock();
        }
    }
}
