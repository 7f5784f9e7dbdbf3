/*
 * Hosts the navigation drawer and one content frame, swapping fragments in as drawer items are
 * chosen. onCreate wires the toolbar, drawer toggle, connect button and billing source. It then
 * either restores the connected look after a recreation or asks for Bluetooth permissions, whose
 * result leads to the start screen or to a dialog that only quits. Static flags on ObdConnection
 * decide whether the health and test screens open or purchase dialogs are shown. The current
 * fragment is recorded on the connection so onCreate can tell whether a session was running.
 */
package com.talnevan.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.battery.AboutFragment;
import app.battery.BatteryHealthFragment;
import app.battery.BatteryMonitorFragment;
import app.battery.BatteryTestFragment;
import app.battery.DiyWebFragment;
import app.battery.ObdControlFragment;
import app.battery.PhotoListFragment;
import app.battery.PriusWebFragment;
import app.battery.SettingsFragment;
import app.battery.StartFragment;
import app.battery2.StorageUtils;
import app.obd.probe.ObdConnection;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.google.android.material.navigation.NavigationView;
import com.talnevan.util.IAB.BillingDataSource;

import java.io.IOException;

import mehdi.sakout.fancybuttons.FancyButton;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in onCreate; enableDrawerIndicator checks it for null because it is public and may
     * be reached earlier.
     */
    public ActionBarDrawerToggle drawerToggle;
    ObdConnection connection;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FancyButton actionButton;
    /**
     * Read by onNavigationItemSelected as a bypass of the license checks, and copied into
     * ObdConnection.busy in onCreate.
     */
    private boolean purchasePending = false;
    /**
     * Kept in step by the drawer toggle's open and close callbacks; onBackPressed closes the
     * drawer first while this is true.
     */
    private boolean drawerOpen = false;
    private Toolbar toolbar;
    private BillingDataSource billingDataSource = null;

    /**
     * Cannot be dismissed by tapping outside. The only button closes connections, resets
     * fanSpeed to -1 and finishes.
     */
    private void showBluetoothDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogAlertTheme);
        builder.setMessage("Attention! Please grant access to Bluetooth devices.").setCancelable(false).setPositiveButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    MainActivity.this.connection.closeConnections();
                    ObdConnection.fanSpeed = -1;
                    MainActivity.this.finish();
                } catch (IOException e) {
                    // If closing throws, only a toast is shown; the dialog has already been
                    // dismissed and the activity stays open.
                    ToastUtils.showLong("onBackPressed error: " + e.getMessage());
                }
            }
        });
        builder.create().show();
    }

    /**
     * On API 31 and up, with the scan permission missing, both scan and connect are requested
     * under code 5 and the start screen waits for onRequestPermissionsResult; otherwise it is
     * shown at once. Only the scan permission is checked.
     */
    private void requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, 5);
        } else {
            showDefaultFragment();
        }
    }


    /**
     * Same close-and-finish path as the denied dialog; Cancel only dismisses.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogAlertTheme);
        builder.setMessage(getResources().getString(R.string.exit_confirmation_message)).setCancelable(false).setPositiveButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    MainActivity.this.connection.closeConnections();
                    ObdConnection.fanSpeed = -1;
                    MainActivity.this.finish();
                } catch (IOException e) {
                    ToastUtils.showLong("onBackPressed error: " + e.getMessage());
                }
            }
        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Highlights the drawer item matching the fragment's class. Any fragment not matched, such as
     * StartFragment or SettingsFragment, leaves menuMonitor checked; AboutFragment and
     * PriusWebFragment map to menuSettings.
     */
    private void updateNavigationSelection(Fragment fragment) {
        int itemId = R.id.menuMonitor;
        if (!(fragment instanceof BatteryMonitorFragment)) {
            if (fragment instanceof BatteryHealthFragment) {
                itemId = R.id.menuHealth;
            } else if (fragment instanceof BatteryTestFragment) {
                itemId = R.id.menuTest;
            } else if (fragment instanceof PhotoListFragment) {
                itemId = R.id.menuPhotoHistory;
            } else if (fragment instanceof ObdControlFragment) {
                itemId = R.id.menuOBDControls;
            } else if (fragment instanceof DiyWebFragment) {
                itemId = R.id.menuBatteryDiy;
            } else if (fragment instanceof PriusWebFragment || fragment instanceof AboutFragment) {
                itemId = R.id.menuSettings;
            }
        }
        navigationView.setCheckedItem(itemId);
    }

    /**
     * A failure to start the billing flow is only logged, so the user sees nothing happen.
     */
    private void launchPurchase(String purchaseId) {
        try {
            billingDataSource.launchBillingFlow(this, purchaseId);
        } catch (Exception e) {
            Log.d("Google IAB", "Error: failed to purchase feature - SKU: " + purchaseId);
        }
    }

    /**
     * Hides the drawer indicator until enableDrawerIndicator is called, and shows the start screen
     * without a back stack entry.
     */
    private void showDefaultFragment() {
        navigationView.getMenu().getItem(0).setChecked(true);
        drawerToggle.setDrawerIndicatorEnabled(false);
        replaceFragment(new StartFragment());
    }

    /**
     * Unlike replaceFragment, this adds a back stack entry, which Back and the toolbar navigation
     * pop only for About and PriusWeb pages.
     */
    public void showFragment(Fragment fragment) {
        updateNavigationSelection(fragment);
        if (fragment.getClass() == StartFragment.class) {
            // The start screen is recorded on the connection as a monitor fragment, so the class
            // check in onCreate does not see a StartFragment.
            connection.setFragment(new BatteryMonitorFragment());
        } else {
            connection.setFragment(fragment);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void enableDrawerIndicator() {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Set on every selection, including the ones refused below.
        ObdConnection.connectedFlag = true;
        Fragment fragment = null;
        switch (menuItem.getItemId()) {
            case R.id.menuBatteryDiy:
                fragment = new DiyWebFragment();
                break;
            case R.id.menuHealth:
                // Checked in order: the Gen1 protocol is refused; a pending purchase, demo mode or
                // canFlowing opens the screen; otherwise modeSet false asks to unlock and
                // connecting false asks to upgrade. For example, not demo, canFlowing false,
                // modeSet true and connecting false leads to the upgrade dialog.
                if (ObdConnection.protocol.compareToIgnoreCase("Gen1") == 0) {
                    showAlert("This feature is not supported for Prius Gen1");
                    // Returning false leaves the item unchecked and the drawer open.
                    return false;
                } else if (purchasePending || connection.isDemo() || ObdConnection.canFlowing) {
                    fragment = new BatteryHealthFragment();
                    break;
                } else if (!ObdConnection.modeSet) {
                    showUnlockDialog();
                    return false;
                } else if (!ObdConnection.connecting) {
                    showProUpgradeDialog();
                    return false;
                } else {
                    fragment = new BatteryHealthFragment();
                    break;
                }
            case R.id.menuMonitor:
                fragment = new BatteryMonitorFragment();
                break;
            case R.id.menuOBDControls:
                fragment = new ObdControlFragment();
                break;
            case R.id.menuPhotoHistory:
                fragment = new PhotoListFragment();
                break;
            case R.id.menuSettings:
                fragment = new SettingsFragment();
                break;
            case R.id.menuTest:
                // Same gate as the health item, opening the test screen instead.
                if (ObdConnection.protocol.compareToIgnoreCase("Gen1") == 0) {
                    showAlert("This feature is not supported for Prius Gen1");
                    return false;
                } else if (purchasePending || connection.isDemo() || ObdConnection.canFlowing) {
                    fragment = new BatteryTestFragment();
                    break;
                } else if (!ObdConnection.modeSet) {
                    showUnlockDialog();
                    return false;
                } else if (!ObdConnection.connecting) {
                    showProUpgradeDialog();
                    return false;
                } else {
                    fragment = new BatteryTestFragment();
                    break;
                }
            // Any other item id falls back to the start screen.
            default:
                fragment = new StartFragment();
                break;
        }
        drawerLayout.closeDrawers();
        // Navigation from the drawer replaces the content without a back stack entry.
        replaceFragment(fragment);
        return true;
    }

    public void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this, R.style.DialogAlertTheme);
        bld.setMessage(message);
        // A null listener means OK only dismisses the dialog.
        bld.setNeutralButton("OK", null);
        Log.d("Google IAB", "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Positive button buys the unlimited package and negative the personal one; the neutral button
     * only dismisses.
     */
    public void showUnlockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogAlertTheme);
        builder.setTitle("Unlock all available features");
        builder.setMessage("Please purchase Personal package to run unlimited test up to 3 different vehicles or purchase the repair shop package to run unlimited test against unlimited vehicles");
        builder.setNeutralButton("NO THANKS", null);
        builder.setPositiveButton("Repair shop package", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.purchaseRepairShopPackage();
            }
        });
        builder.setNegativeButton("Personal package", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.purchasePersonalPackage();
            }
        });
        builder.create().show();
    }

    public void showProUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogAlertTheme);
        builder.setTitle("Repair shop Package - unlimited vehicles");
        builder.setMessage("Looks like you have used up 3 available licenses, please purchase Pro package");
        builder.setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.purchaseRepairShopPackage();
            }
        });
        builder.setNegativeButton("NO THANKS", null);
        builder.create().show();
    }

    public void hideNavigationIcon() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * The argument is unboxed, so it must not be null; true locks the drawer closed and false
     * unlocks it.
     */
    public void setDrawerLocked(Boolean state) {
        if (drawerLayout != null) {
            if (state.booleanValue()) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    public void purchasePersonalPackage() {
        // The product id handed to the billing flow for the personal package.
        launchPurchase("bw_battery_bundle");
    }

    public void purchaseRepairShopPackage() {
        // The product id for the unlimited, repair-shop package.
        launchPurchase("bw_battery_unlimited");
    }

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void replaceFragment(Fragment fragment) {
        updateNavigationSelection(fragment);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment).commit();
    }

    /**
     * An open drawer is closed first. The About and PriusWeb pages pop back immediately; any other
     * screen asks to exit, so Back never pops other entries.
     */
    @Override
    public void onBackPressed() {
        if (drawerOpen) {
            drawerLayout.closeDrawers();
            return;
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current instanceof AboutFragment) {
            getSupportFragmentManager().popBackStackImmediate();
        } else if (current instanceof PriusWebFragment) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            showExitDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The toggle must see configuration changes to keep its indicator in step.
        drawerToggle.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the screen on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d("Google IAB", "Starting IAB setup.");
        connection = ObdConnection.getInstance();
        // Publishes purchasePending to the connection's static busy flag.
        ObdConnection.busy = purchasePending;
        // Uses the application context from the utility library and the connection's list of
        // product ids.
        billingDataSource = BillingDataSource.getInstance(Utils.getApp(), ObdConnection.bundleIds, null, null);
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // The connect button sits inside the toolbar and starts red with the not-connected label
        // until a session is restored below.
        actionButton = findViewById(R.id.toolbar).findViewById(R.id.ActionButton);
        actionButton.setText(getResources().getString(R.string.not_connected));
        actionButton.setTextColor(Color.RED);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        // The action bar exists here because setSupportActionBar has just been given the toolbar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Disconnects: hides the drawer indicator, turns demo off, closes connections with errors
        // only printed, and returns to the start screen.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.drawerToggle.setDrawerIndicatorEnabled(false);
                ObdConnection.demoMode = false;
                try {
                    connection.closeConnections();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                MainActivity.this.replaceFragment(new StartFragment());
            }
        });
        // Besides the usual toggle behaviour, records whether the drawer is open for
        // onBackPressed.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerOpen = false;
            }
        };
        // The toggle calls this when the drawer indicator is disabled. It pops back only from the
        // About or PriusWeb page; on any other page the tap does nothing.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message;
                Fragment current = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (current instanceof AboutFragment) {
                    message = "popBackStack from About page to Setting page";
                } else if (current instanceof PriusWebFragment) {
                    message = "popBackStack from Help page to Setting page";
                } else {
                    return;
                }
                Log.d("MainActivity", message);
                MainActivity.this.getSupportFragmentManager().popBackStack();
            }
        });
        // Synced again in onPostCreate, after any restored drawer state has been applied.
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);
        // A recreation with a recorded non-start fragment counts as a live session. The button
        // turns green, showing the connected label in demo mode or the device name otherwise, and
        // the permission flow is skipped. Otherwise permissions are requested.
        if (savedInstanceState != null && connection.getFragment() != null && connection.getFragment().getClass() != StartFragment.class) {
            if (connection.isDemo().booleanValue()) {
                actionButton.setText(getResources().getString(R.string.connected));
            } else {
                actionButton.setText(connection.getDeviceName());
            }
            actionButton.setTextColor(Color.GREEN);
            navigationView.getMenu().getItem(0).setChecked(true);
            enableDrawerIndicator();
        } else {
            requestBluetoothPermissions();
        }
        // A missing fanSpeed key gives -1, the same value the quit dialogs reset to, and a missing
        // keep-alive key gives false.
        SharedPreferences sharedPrefs = getSharedPreferences("Dr.Prius", 0);
        if (sharedPrefs.contains("fanSpeed")) {
            ObdConnection.fanSpeed = sharedPrefs.getInt("fanSpeed", -1);
        } else {
            ObdConnection.fanSpeed = -1;
        }
        if (sharedPrefs.contains("talnevan")) {
            connection.setKeepAlive(sharedPrefs.getBoolean("talnevan", false));
        } else {
            connection.setKeepAlive(false);
        }
        StorageUtils.requestWriteStorage(this);
        StorageUtils.requestReadStorage(this);
        // Demo mode comes from the autoConnect preference, defaulting to false, and is set last in
        // onCreate.
        ObdConnection.demoMode = sharedPrefs.getBoolean("autoConnect", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Connections are closed only when the activity is finishing, not when it is
            // recreated, so the shared connection survives rotation.
            if (isFinishing()) {
                connection.closeConnections();
            }
        } catch (IOException e) {
            Log.d("MainActivity", "onDestroy error: " + e.getMessage());
            ToastUtils.showLong("onDestroy error: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 5 matches the request in requestBluetoothPermissions.
        if (requestCode == 5) {
            // Both the scan and the connect permission must be granted; an empty result counts as
            // denied.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                showBluetoothDeniedDialog();
            } else {
                showDefaultFragment();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records the visible fragment so the recreated activity's onCreate can tell whether to
        // restore the connected state.
        connection.setFragment(getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
