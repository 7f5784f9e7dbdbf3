/*
 * Shows the preference screen inflated from R.xml.preferences and listens for preference changes
 * while the fragment is resumed. Clicking the about or help entry asks the hosting MainActivity to
 * show an AboutFragment or a PriusWebFragment. A change to "unit", "autoConnect" or "talnevan"
 * reads the boolean and copies it into the private "Dr.Prius" preferences file. It is also pushed
 * to the shared ObdConnection instance or to its static demoMode flag, and other keys are ignored.
 */
package app.battery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.talnevan.app.MainActivity;
import com.talnevan.app.R;

import app.obd.probe.ObdConnection;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreatePreferences from ObdConnection.getInstance() and read in
     * onSharedPreferenceChanged for the "unit" and "talnevan" keys.
     */
    ObdConnection connection;

    private static boolean openAbout(MainActivity activity, Preference preference) {
        activity.showFragment(new AboutFragment());
        // Returning true tells the preference library that the click was handled.
        return true;
    }

    private static boolean openHelp(MainActivity activity, Preference preference) {

        activity.showFragment(new PriusWebFragment());
        return true;
    }

    @Override
    public void onPause() {

        // This must stay paired with the registration in onResume, so the listener is attached
        // only while between the two.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).enableDrawerIndicator();
        // The listener is registered after super.onResume and removed in onPause before
        // super.onPause.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {

        // Any exception while inflating or wiring the screen is caught and logged at debug level,
        // so the screen can end up without click listeners rather than the fragment failing.
        try {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            connection = ObdConnection.getInstance();
            // The activity is looked up once here and captured by both click lambdas below.
            MainActivity activity = (MainActivity)getActivity();
            Preference preference = findPreference("about");
            // A key missing from the XML makes findPreference return null, and that entry then
            // simply gets no listener.
            if (preference != null) {
                preference.setOnPreferenceClickListener(p -> openAbout(activity,p));
            }
            preference = findPreference("help");
            if (preference != null) {
                preference.setOnPreferenceClickListener(p -> openHelp(activity,p));
            }
        } catch (Exception ex) {
            Log.d("onCreatePreferences err", ex.getMessage());
        }
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

        // Values come from getPreferenceScreen().getSharedPreferences(), not from the
        // sharedPreferences argument. Each handled key is also copied into the private "Dr.Prius"
        // file.
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        SharedPreferences prefs = getActivity().getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        boolean value;
        switch (key) {
            case "unit" :
                value = preferences.getBoolean(key, false);
                editor.putBoolean(key, value);
                connection.setUnitMetric(value);
                break;
            case "autoConnect":
                value = preferences.getBoolean(key, false);
                editor.putBoolean(key, value);
                // Unlike the other two keys, autoConnect is pushed to the static
                // ObdConnection.demoMode field, not to a method on the instance.
                ObdConnection.demoMode = value;
                break;
            case "talnevan":
                value = preferences.getBoolean(key, false);
                editor.putBoolean(key, value);
                connection.setKeepAlive(value);
                break;
            default:
                // Unhandled keys return before apply, so the opened editor is dropped and nothing
                // is written to "Dr.Prius".
                return;
           } // switch key
        // apply writes asynchronously; the ObdConnection update above has already taken effect by
        // this point.
        editor.apply();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  super.onCreateView(inflater, container, savedInstanceState);
        // Paints the root view returned by the preference library black.
        view.setBackgroundColor(getResources().getColor(R.color.black));
        return view;
    }
}
