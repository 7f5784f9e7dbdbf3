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

public class NewsWebFragment extends Fragment {
    /**
     * The home page is loaded only on a fresh start. A saved Bundle restores the previous page and
     * history in p0 instead.
     */
    private static String HOME_URL = "http://www.app-vendor.example";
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
        mainActivity.setActionBarTitle(getStringOrEmpty(R.string.nav_news));
        mainActivity.enableDrawerIndicator();
    }

    @Override
    public void L0() {
        super.L0();
        if (webView != null) {
            webView.onPause();
            // pauseTimers affects all WebViews in the process, so other web tabs pause too.
            webView.pauseTimers();
        }
    }

    @Override
    public void R0(Bundle bundle) {
        super.R0(bundle);
        // State saved here is restored in p0. Because U0 skips loadUrl when the Bundle is
        // non-null, the restored page stays.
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
        // An alpha of 1/255 makes the background nearly transparent.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        webView.getSettings().setBuiltInZoomControls(true);
        if (bundle == null) {
            webView.loadUrl(HOME_URL);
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
