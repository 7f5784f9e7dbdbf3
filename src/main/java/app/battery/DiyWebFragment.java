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
     * in p0 is shown instead.
     */
    private static String DIY_URL = "https://www.app-vendor.example/diy.html";
    WebView webView;

    private String getStringOrEmpty(int i) {
        if (d0()) {
            return P().getString(i);
        }
        return "";
    }

    private void setupTitle() {
        MainActivity mainActivity = (MainActivity) m();
        mainActivity.setDrawerLocked(Boolean.FALSE);
        mainActivity.setActionBarTitle(getStringOrEmpty(R.string.nav_diy));
        mainActivity.enableDrawerIndicator();
    }

    @Override
    public void L0() {
        super.L0();
        if (webView != null) {
            webView.onPause();
            // pauseTimers is process-wide and pauses JavaScript timers for every WebView, not just
            // this one.
            webView.pauseTimers();
        }
    }

    @Override
    public void R0(Bundle bundle) {
        super.R0(bundle);
        // The Bundle written here is read back in p0. U0 skips loadUrl for a non-null Bundle so
        // the restored page is not replaced.
        webView.saveState(bundle);
    }

    @Override
    public void S0() {
        super.S0();
        setupTitle();
    }

    @Override
    public void U0(View view, Bundle bundle) {
        webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Alpha 1 out of 255 gives an almost fully transparent black background.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        webView.getSettings().setBuiltInZoomControls(true);
        if (bundle == null) {
            webView.loadUrl(DIY_URL);
        }
    }

    @Override
    public void p0(Bundle bundle) {
        super.p0(bundle);
        if (bundle != null) {
            webView.restoreState(bundle);
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    public void v0(Bundle bundle) {
        super.v0(bundle);
    }

    @Override
    public View z0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_web, viewGroup, false);
    }
}
