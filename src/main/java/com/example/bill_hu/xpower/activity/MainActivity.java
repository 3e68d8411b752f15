/*
 * Hosts the navigation drawer and fills the main container with fragments chosen from the drawer
 * menu. onCreate wires the views and registers WifiProvisioner as a connectivity broadcast
 * receiver, with this activity as its listener. If AuthManager reports no identity id, it sends
 * the user to LoginActivity. Otherwise it shows the username, fetches policies, then connects MQTT
 * and starts credential refresh, and posts the device list fragment. onDestroy disconnects MQTT
 * and unregisters the receiver. A static instance reference exposes the activity, and a static
 * flag reset by a delayed Handler message implements press-Back-twice-to-exit.
 */
package com.example.bill_hu.xpower.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DividerItemDecoration;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.example.bill_hu.xpower.callback.NetworkStatusListener;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.cloud.AuthManager;
import com.example.bill_hu.xpower.cloud.DeviceManager;
import com.example.bill_hu.xpower.cloud.IotMqttClient;
import com.example.bill_hu.xpower.cloud.NotificationHelper;
import com.example.bill_hu.xpower.cloud.WifiProvisioner;
import com.example.bill_hu.xpower.errors.VolleyErrorMapper;
import com.example.bill_hu.xpower.fragments.AboutFragment;
import com.example.bill_hu.xpower.fragments.DeviceListFragment;
import com.example.bill_hu.xpower.fragments.EventsFragment;
import com.example.bill_hu.xpower.fragments.SettingsFragment;
import com.example.bill_hu.xpower.fragments.TutorialFragment;
import com.example.bill_hu.xpower.utility.ActivityUtils;
import com.powertech.xpower.R;

/**
 * Top-level activity that hosts the navigation
 * drawer and fills the main view with fragments.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, NetworkStatusListener {

    /**
     * Obtained through getInstance in onCreate; disconnected in onDestroy.
     */
    private IotMqttClient mqttClient;

    private NotificationHelper notificationHelper;

    // provide user management functionality
    private AuthManager authManager;

    // receives connectivity changes
    private WifiProvisioner networkMonitor;

    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private TextView headerUserName;

    private TextView networkErrorView;

    // this static instance of MainActivity points to myself
    private static MainActivity instance;

    public static MainActivity getInstance() {

        return instance;
    }

    // fetch policies, then connect and start refreshing credentials
    private void startDataSync() {

        // Connection and credential refresh start only after the policies arrive. On failure only
        // a toast is shown and nothing in this class retries.
        mqttClient.getPolicies(new ResponseCallback() {

            @Override
            public void onSuccess(String message) {
                mqttClient.connect();
                mqttClient.startCredentialRefresh();
            }

            @Override
            public void onError(VolleyError error) {

                Toast.makeText(MainActivity.this, VolleyErrorMapper.getInstance().toErrorMessage(error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // go to login activity and clean the activity stack.
    private void navigateToLogin() {

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    // show/hide network error on Main UI Thread
    @Override
    public void onStatusChanged(final boolean connected) {

        // Posted to the UI thread because the view may only be changed there, whatever thread
        // reports the status.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // GONE when connected, so the banner takes no layout space while the network is
                // up.
                networkErrorView.setVisibility(!connected ? View.VISIBLE : View.GONE);
            }
        });
    }

    // navigation listener
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // An id not listed below leaves this null; showFragment then does nothing, but the drawer
        // still closes.
        Fragment fragment = null;

        switch (item.getItemId()) {

            case R.id.device_list:
                fragment = DeviceListFragment.newInstance();
                break;

            case R.id.Settings:
                fragment = SettingsFragment.newInstance();
                break;

            case R.id.events:
                fragment = EventsFragment.newInstance();
                break;

            case R.id.Tutorial:
                // Start tutorial page
                fragment = TutorialFragment.newInstance();
                break;

            case R.id.about:
                // Launch about page
                fragment = AboutFragment.newInstance();
                break;

            case R.id.sign_out:
                // Clean session
                authManager.signOut();
                DeviceManager.getInstance(this).clear();
                notificationHelper.logout(null);
                // Back to login
                navigateToLogin();
                break;
        }

        showFragment(fragment);

        drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    // fill current application view with specified fragment
    public void showFragment(Fragment fragment) {

        if (fragment == null)
            return;

        // Replaced without addToBackStack, so these switches add no back-stack entries, and the
        // pop animations apply only to entries added elsewhere.
        ActivityUtils.hideKeyboard(this);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out)
                .replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Static, so the flag and its reset handler are shared by every MainActivity instance.
     */
    private static boolean exitPressed = false;
    private static Handler exitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // Any message resets the flag, regardless of its what value.
            exitPressed = false;
        }
    };

    // Close the drawer if open; at the root,
    // a second press within two seconds exits.
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {

            drawerLayout.closeDrawer(GravityCompat.START);

        } else {

            // Trace: a press at 0 s sets the flag and shows the toast; a press at 1.5 s finishes
            // the activity; a press at 2.5 s comes after the reset, so it only shows the toast
            // again.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

                if (!exitPressed) {
                    exitPressed = true;
                    Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
                    exitHandler.sendEmptyMessageDelayed(0, 2000);
                } else
                    finish();

            } else {

                // Pops an entry added elsewhere and uses the same slide-back animation as the
                // login screen.
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
            }
        }
    }

    // application-level crash handler
    private Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread t, Throwable e) {

            // Installed as the default handler for all threads in onCreate. After logging, it
            // restarts this activity with its launch intent in a new task, then kills the current
            // process.
            e.printStackTrace();
            Log.e("MainActivity", "uncaughtException" + t + "         " + e);
            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set before any other setup, so the crash handler is active for the rest of onCreate.
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        networkMonitor = new WifiProvisioner(this);
        authManager = AuthManager.getInstance(this);
        mqttClient = IotMqttClient.getInstance(this);
        notificationHelper = NotificationHelper.getInstance(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        headerUserName = navigationView.getHeaderView(0).findViewById(R.id.nav_header_app_name);
        networkErrorView = findViewById(R.id.network_error);
        Toolbar toolbar = findViewById(R.id.toolbar);

        networkErrorView.bringToFront();
        networkErrorView.setVisibility(View.GONE);

        setSupportActionBar(toolbar);

        notificationHelper.createChannel();

        // The cast expects the NavigationView's first child to be its menu list; the divider is
        // drawn between menu rows.
        NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
        navigationMenuView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        navigationView.setNavigationItemSelectedListener(this);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            // hide the keyboard
            @Override
            public void onDrawerOpened(View drawerView) {

                ActivityUtils.hideKeyboard(MainActivity.this);
            }
        };

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered before the login check, so onDestroy's unregister also matches on the
        // redirect-to-login path.
        registerReceiver(networkMonitor, filter);

        // register a drawer listener
        drawerLayout.addDrawerListener(toggle);

        networkMonitor.addConnectivityListener(this);

        // verify user identity
        if (authManager.getIdentityId() == null) {

            navigateToLogin();
            return;
        }

        headerUserName.setText(authManager.getCurrentUser().getUsername());

        startDataSync();

        // Posting defers the first fragment transaction until after onCreate has returned.
        new Handler().post(new Runnable() {

            @Override
            public void run() {

                showFragment(DeviceListFragment.newInstance());
            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Runs even when startDataSync never ran, as on the redirect-to-login path.
        mqttClient.disconnect();
        networkMonitor.removeConnectivityListener(this);
        unregisterReceiver(networkMonitor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Reached only when an intent arrives at an existing instance; a true "notify" extra
        // switches the view to the events list.
        if (intent.getBooleanExtra("notify", false)) {
            showFragment(EventsFragment.newInstance());
        }
    }
}
