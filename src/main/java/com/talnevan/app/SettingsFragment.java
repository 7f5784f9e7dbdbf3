/*
 * Shows the settings screen loaded from an XML preference resource and copies certain changes into
 * a second private preferences file opened by name. A change to "unit" is also passed to the
 * shared GlobalInstance. A change to "refreshRate" turns the chosen label into an integer before
 * it is stored. The change listener is registered in onResume and removed in onPause, so changes
 * are copied only while the fragment is resumed. Clicks on "help" and "about" open other fragments
 * through the hosting MainActivity, which updateDrawer also configures once the view exists.
 */
package com.talnevan.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.ToastUtils;
import com.talnevan.services.GlobalInstance;

import app.battery.AboutFragment;
import app.battery.PriusWebFragment;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate only after the preference XML has loaded; if that load throws, this stays
     * unset.
     */
    GlobalInstance btInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.fragment_settings);
            btInstance = GlobalInstance.getInstance();

        } catch(Exception ex) {
            // A loading failure is only logged, so the fragment carries on with whatever
            // preferences did load.
            Log.d("onCreate error",ex.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Paints the root view of the preference list with the app's background colour.
        view.setBackgroundColor(getResources().getColor(R.color.background));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs each time the view is rebuilt, so the host's drawer and title are reset on every
        // return to this screen.
        updateDrawer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister call in onPause, so the listener is never left attached after
        // the fragment pauses.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The new value is read from the screen's own preferences and then written under the same
        // key into the separately named file through edit.
        SharedPreferences preferences = this.getPreferenceScreen().getSharedPreferences();
        SharedPreferences tmpPref = getActivity().getSharedPreferences("Dr.Prius", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = tmpPref.edit();

        switch(key) {
            case "unit":
                // Defaults to false when unset; the same value goes to the second file and to the
                // singleton.
                boolean bUnit = preferences.getBoolean("unit", false);
                edit.putBoolean("unit", bUnit);
                btInstance.setUnitMetric(bUnit);
                edit.apply();

                break;
            case "refreshRate":
                String refreshRate = preferences.getString("refreshRate", "Medium");
                // Starts at 800, which also covers any label not listed below; for example "Slow"
                // becomes 1100, and an unrecognised label stays 800.
                int newSetting = 800;
                switch(refreshRate) {
                    case "Super Fast":
                        newSetting = 100;
                        break;
                    case "Fast":
                        newSetting = 500;
                        break;
                    case "Medium":
                        newSetting = 800;
                        break;
                    case "Slow":
                        newSetting = 1100;
                        break;
                    case "Super Slow":
                        newSetting = 1500;
                        break;
                }
                // The second file stores the integer, not the label.
                edit.putInt("refreshRate", newSetting);
                edit.apply();

                break;
            // Changes to any other key are not copied.
            default:
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // The host activity must be a MainActivity, or this cast fails.
        MainActivity parent= (MainActivity) getActivity();
        switch(preference.getKey()) {
            // "unit" and "refreshRate" clicks are consumed with no action, because their values
            // are handled in onSharedPreferenceChanged.
            case "unit":
                break;
            case "refreshRate":
                break;
            case "help":
                parent.showFragment(new PriusWebFragment());
                break;
            case "about":
                parent.showFragment(new AboutFragment());
                break;
            default:
                // Any other key shows a toast and returns false, which reports the click as not
                // handled here.
                ToastUtils.showLong("Error: no matched handler");
                return false;
        }
        return true;
    }

    private void updateDrawer() {
        MainActivity parent= (MainActivity) getActivity();
        // Unlocks the drawer, sets the title to the settings menu string and shows the drawer
        // indicator.
        parent.setDrawerLocked(false);
        parent.setActionBarTitle(getResources().getString(R.string.menu_settings));
        parent.enableDrawerIndicator();
    }
}
