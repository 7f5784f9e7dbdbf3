/*
 * Shows a web home page in a WebView with JavaScript and zoom turned on, and keeps its history
 * when the fragment is recreated. onViewCreated sets up the view and loads the home page only when
 * there is no saved state. onSaveInstanceState and onActivityCreated save and restore the history.
 * onPause and onResume pause and resume the view and the process-wide timers. onStart sets the
 * news title and unlocks the drawer, but turns the drawer indicator off.
 */
package app.battery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.talnevan.app.MainActivity;
import com.talnevan.app.R;

public class PriusWebFragment extends Fragment {
    /**
     * The home page is loaded only on a fresh start. A saved Bundle restores the previous page and
     * history in onActivityCreated instead.
     */
    private static String HOME_URL = "http://www.app-vendor.example";
    WebView webView;

    /**
     * Returns an empty string while the fragment is detached, so setupTitle does not read
     * resources without a host.
     */
    private String getStringOrEmpty(int i) {
        if (isAdded()) {
            return getResources().getString(i);
        }
        return "";

    }

    private void setupTitle() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setDrawerLocked(Boolean.FALSE);
        mainActivity.setActionBarTitle(getStringOrEmpty(R.string.nav_news));
        // Turns the indicator off through MainActivity's drawerToggle field, while DiyWebFragment
        // turns it on with enableDrawerIndicator.
        mainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes onPause, including the process-wide timers.
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // State saved here is restored in onActivityCreated. Because onViewCreated skips loadUrl
        // when the Bundle is non-null, the restored page stays.
        webView.saveState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        setupTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // An alpha of 1 out of 255 leaves the background nearly transparent until the page draws.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        webView.getSettings().setBuiltInZoomControls(true);
        if (bundle == null) {
            webView.loadUrl(HOME_URL);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (bundle != null) {
            // onActivityCreated runs after onViewCreated, so webView is already bound when the
            // saved history is restored.
            webView.restoreState(bundle);
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_web, viewGroup, false);
    }
}
