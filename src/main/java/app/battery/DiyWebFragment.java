/*
 * Shows a fixed web page in a WebView with JavaScript and built-in zoom turned on. onViewCreated
 * sets up the view and loads the page only on a fresh start. onSaveInstanceState writes the
 * WebView history into the Bundle, and onActivityCreated restores it and resumes the view. onPause
 * and onResume pause and resume the view and its timers. onStart sets the title and unlocks the
 * drawer each time the fragment starts.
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

public class DiyWebFragment extends Fragment {
    /**
     * The page is loaded only when there is no saved state. After recreation, the history restored
     * in onActivityCreated is shown instead.
     */
    private static String DIY_URL = "https://www.app-vendor.example/diy.html";
    WebView webView;

    /**
     * Gives an empty string while the fragment is detached, so setupTitle never reads resources
     * without a host.
     */
    private String getStringOrEmpty(int i) {
        if (isAdded()) {
            return getResources().getString(i);
        }
        return "";
    }

    private void setupTitle() {
        // Casts the host to MainActivity, so this fragment only works inside that activity; any
        // other host throws ClassCastException here.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setDrawerLocked(Boolean.FALSE);
        mainActivity.setActionBarTitle(getStringOrEmpty(R.string.nav_diy));
        mainActivity.enableDrawerIndicator();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            // pauseTimers stops timers for every WebView in the process, not only this one, so a
            // paused fragment must always be followed by resumeTimers.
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
        // The Bundle written here is read back in onActivityCreated. onViewCreated skips loadUrl
        // for a non-null Bundle so the restored page is not replaced.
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
        // An alpha of 1 out of 255 makes the background almost fully transparent, so the layout
        // behind shows until the page draws.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        webView.getSettings().setBuiltInZoomControls(true);
        if (bundle == null) {
            webView.loadUrl(DIY_URL);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (bundle != null) {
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
