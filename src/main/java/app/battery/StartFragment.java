/*
 * Builds the start screen: a pager with an OBD tab and a WiFi tab, plus buttons for a demo mode, a
 * tutorial feed and a buying guide. onCreateView inflates the layout, takes the shared
 * ObdConnection instance and connects the pager to the tab strip. onViewCreated locks the drawer
 * and binds the buttons, and onStart attaches their click handlers. The demo handler writes static
 * ObdConnection fields to mark a session as connected, then swaps in BatteryMonitorFragment
 * without opening any socket.
 */
package app.battery;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.obd.probe.ObdConnection;

import com.google.android.material.tabs.TabLayout;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;

import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class StartFragment extends Fragment {
    FancyButton tutorialButton;
    FancyButton buyingGuideButton;
    FancyButton demoButton;
    ObdConnection obdState;
    TabLayout tabLayout;
    ViewPager viewPager;
    WifiConnectFragment wifiFragment;

    /**
     * Falls back to "" whenever isAdded() is false, so callers never read resources through
     * getResources() in that state.
     */
    private String getStringOrEmpty(int i) {
        if (isAdded()) {
            return getResources().getString(i);
        }
        return "";
    }

    private void prepareActivity() {
        // Locks the drawer and hides the navigation icon, so the drawer cannot be opened from the
        // start screen.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setDrawerLocked(Boolean.TRUE);
        mainActivity.hideNavigationIcon();
        mainActivity.setActionBarTitle(getStringOrEmpty(R.string.app_name));
    }

    /**
     * Keeps fragments and titles in two parallel lists. Index i in one list matches index i in the
     * other, and addFragment keeps them in step by always adding to both.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List fragments = new ArrayList();
        private final List titles = new ArrayList();

        /**
         * FragmentPagerAdapter keeps the fragments it creates in the given FragmentManager and
         * calls getItem only for a position that has no fragment yet.
         */
        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            // Throws IndexOutOfBoundsException for any i outside 0 to getCount() - 1; the pager
            // only asks for positions in that range.
            return (CharSequence) titles.get(i);
        }

        @Override
        public Fragment getItem(int i) {
            return (Fragment) fragments.get(i);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listeners are attached in onStart, so they are set again on every start; each call
        // replaces the previous listener.
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // resetFlags runs before the demo values are written, so it cannot overwrite
                    // them.
                    ObdConnection.resetFlags();
                    ObdConnection.protocol = "Demo";
                    ObdConnection.blockCount = 14;
                    MainActivity mainActivity = (MainActivity) StartFragment.this.getActivity();
                    // The status button is part of the activity toolbar, not of this fragment's
                    // view.
                    FancyButton fancyButton = mainActivity.findViewById(R.id.toolbar).findViewById(R.id.ActionButton);
                    fancyButton.setText(StartFragment.this.getStringOrEmpty(R.string.obd_connected));
                    fancyButton.setTextColor(Color.GREEN);
                    mainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
                    StartFragment.this.obdState.setVin("");
                    // connecting is set to true directly here, while the WiFi tab derives it from
                    // canFlowing or a VIN licence check.
                    ObdConnection.connecting = true;
                    mainActivity.replaceFragment(new BatteryMonitorFragment());
                } catch (Exception e) {
                    // Any failure is only logged, and the start screen stays in place.
                    Log.d("Demo link error: ", e.getMessage());
                }
            }
        });
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // startActivity throws ActivityNotFoundException when no app can open the
                    // link; the catch logs it instead of crashing.
                    StartFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID/feed")));
                } catch (Exception e) {
                    Log.d("tutorial video error: ", e.getMessage());
                }
            }
        });
        buyingGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    StartFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/obd.html")));
                } catch (Exception e) {
                    Log.d("buying guide error: ", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // onStart uses these three buttons without null checks, so they must be assigned here
        // first.
        prepareActivity();
        demoButton = view.findViewById(R.id.demoButton);
        tutorialButton = view.findViewById(R.id.tutorialButton);
        buyingGuideButton = view.findViewById(R.id.buyingGuideButton);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_start, viewGroup, false);
        // Kept in a field so the demo handler can clear the VIN on the shared instance.
        obdState = ObdConnection.getInstance();
        viewPager = (ViewPager) inflate.findViewById(R.id.pager);
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        // The WiFi tab is stored in a field and also given to the adapter, so both refer to the
        // same instance.
        wifiFragment = new WifiConnectFragment();
        tabPagerAdapter.addFragment(new ObdFragment(), getResources().getString(R.string.obd_interface_tab));
        tabPagerAdapter.addFragment(wifiFragment, getResources().getString(R.string.wifi_interface_tab));
        viewPager.setAdapter(tabPagerAdapter);
        tabLayout = (TabLayout) inflate.findViewById(R.id.tabs);
        // This runs after setAdapter so the tabs are built from the adapter's titles in
        // getPageTitle().
        tabLayout.setupWithViewPager(viewPager);
        return inflate;
    }
}
