/*
 * Shows an about screen. Once its view exists, it uses the hosting MainActivity to unlock the
 * drawer, set the action bar title and hide the drawer indicator. It then fills the version text
 * view with a label built from a string resource and the app's version name and code.
 */
package app.battery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.AppUtils;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class AboutFragment extends Fragment {

    public AboutFragment() {
        // Required empty public constructor
    }
    TextView versionView;
    private String getLabel() {
        // For version name 2.1 and code 21 this gives the version resource text followed by " 2.1
        // (21)".
        return getStringIfAdded(R.string.version) + " " + AppUtils.getAppVersionName() + " (" + AppUtils.getAppVersionCode() + ")";
    }
    // Empty string while the fragment is not attached
    private String getStringIfAdded(int resource) {
        if (isAdded())
            return getResources().getString(resource);
        else
            return "";
    }
    private void setup() {
        // The cast throws ClassCastException unless getActivity() returns a MainActivity.
        MainActivity activity = (MainActivity)getActivity();
        activity.setDrawerLocked(Boolean.FALSE);
        activity.setActionBarTitle(getStringIfAdded(R.string.about));
        activity.drawerToggle.setDrawerIndicatorEnabled(false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // setup runs before the label is built, so the activity's bar and drawer are set even if
        // the view lookup below fails.
        setup();
        versionView = view.findViewById(R.id.version);
        String version = getLabel();
        versionView.setText(version);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
       return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
