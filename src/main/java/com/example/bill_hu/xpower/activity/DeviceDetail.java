/*
 * Shows one device, named by the "dsn" Intent extra, as four fixed tabs: energy, schedule, timer
 * and settings. Each tab is backed by a pager page holding a fragment built in onCreate, and the
 * tab index equals the fragment index. A connectivity broadcast receiver registered in onCreate
 * calls onStatusChanged, which shows or hides the network error banner. onDestroy undoes this: it
 * removes the listener, unregisters the receiver, cancels the schedule, timer and notification
 * managers' requests, and clears the static instance.
 */
package com.example.bill_hu.xpower.activity;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.example.bill_hu.xpower.callback.NetworkStatusListener;
import com.example.bill_hu.xpower.cloud.NotificationHelper;
import com.example.bill_hu.xpower.cloud.ScheduleManager;
import com.example.bill_hu.xpower.cloud.TimerManager;
import com.example.bill_hu.xpower.cloud.WifiProvisioner;
import com.example.bill_hu.xpower.fragments.DeviceEnergyFragment;
import com.example.bill_hu.xpower.fragments.DeviceScheduleFragment;
import com.example.bill_hu.xpower.fragments.DeviceSettingsFragment;
import com.example.bill_hu.xpower.fragments.TimerFragment;
import com.example.bill_hu.xpower.utility.NoScrollViewPager;
import com.powertech.xpower.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceDetail extends AppCompatActivity implements NetworkStatusListener {

  /**
   * Set in onCreate and cleared in onDestroy.
   */
  private static DeviceDetail instance;
  private List<Fragment> fragments;
  private NoScrollViewPager pager;
  private TabLayout tabLayout;
  private Toolbar toolbar;
  private WifiProvisioner connectivityReceiver;
  private TextView networkErrorText;

  /**
   * Called only from onDestroy, to cancel the pending requests of the three shared managers.
   */
  private void releaseManagers() {
    ScheduleManager.getInstance(this).cancelRequests();
    TimerManager.getInstance(this).cancelRequests();
    NotificationHelper.getInstance(this).cancelRequests();
  }

  @Override
  public void onStatusChanged(final boolean connected) {
    // Posted to the UI thread because views may only be changed there, whatever thread the
    // listener is called on.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        networkErrorText.setVisibility(connected ? View.GONE : View.VISIBLE);
      }
    });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_device_detail);
    instance = this;

    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    connectivityReceiver = new WifiProvisioner(this);
    // Registered for connectivity changes. onDestroy must unregister this same receiver, or it is
    // leaked with the activity.
    registerReceiver(connectivityReceiver, filter);
    connectivityReceiver.addConnectivityListener(this);

    toolbar = findViewById(R.id.toolbar);
    networkErrorText = findViewById(R.id.network_error);
    tabLayout = findViewById(R.id.detail_tab);
    pager = findViewById(R.id.detail_pager);

    this.setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);

    String dsn = getIntent().getStringExtra("dsn");
    fragments = new ArrayList<Fragment>();
    // This order must match the tabs added below, since a selected tab's position is used directly
    // as the pager index.
    fragments.add(DeviceEnergyFragment.newInstance(dsn));
    fragments.add(DeviceScheduleFragment.newInstance(dsn));
    fragments.add(TimerFragment.newInstance(dsn));
    fragments.add(DeviceSettingsFragment.newInstance(dsn));

    tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.icon_dev_energy_t).setText("Energy"));
    tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.icon_dev_schedule_f).setText("Schedule"));
    tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.icon_dev_timer_f).setText("Timer"));
    tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.icon_dev_setting_f).setText("Settings"));

    pager.setCanScroll(false);
    // A limit of 5 exceeds the four pages, so every fragment stays loaded once created instead of
    // being torn down when off screen.
    pager.setOffscreenPageLimit(5);
    pager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(), fragments));

    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        pager.setCurrentItem(tab.getPosition());
        // The selected tab gets its "_t" icon and the others "_f". Cases 0 to 2 break so the
        // settings icon is reset after the switch. Case 3 sets that icon itself and returns to
        // skip the reset.
        switch (tab.getPosition()) {
          case 0:
            tabLayout.getTabAt(0).setIcon(R.drawable.icon_dev_energy_t);
            tabLayout.getTabAt(1).setIcon(R.drawable.icon_dev_schedule_f);
            tabLayout.getTabAt(2).setIcon(R.drawable.icon_dev_timer_f);
            break;
          case 1:
            tabLayout.getTabAt(0).setIcon(R.drawable.icon_dev_energy_f);
            tabLayout.getTabAt(1).setIcon(R.drawable.icon_dev_schedule_t);
            tabLayout.getTabAt(2).setIcon(R.drawable.icon_dev_timer_f);
            break;
          case 2:
            tabLayout.getTabAt(0).setIcon(R.drawable.icon_dev_energy_f);
            tabLayout.getTabAt(1).setIcon(R.drawable.icon_dev_schedule_f);
            tabLayout.getTabAt(2).setIcon(R.drawable.icon_dev_timer_t);
            break;
          case 3:
            tabLayout.getTabAt(0).setIcon(R.drawable.icon_dev_energy_f);
            tabLayout.getTabAt(1).setIcon(R.drawable.icon_dev_schedule_f);
            tabLayout.getTabAt(2).setIcon(R.drawable.icon_dev_timer_f);
            tabLayout.getTabAt(3).setIcon(R.drawable.icon_dev_setting_t);
            return;
          default:
            return;
        }
        tabLayout.getTabAt(3).setIcon(R.drawable.icon_dev_setting_f);

      }
    });
  }

  public class SectionsPagerAdapter extends FragmentPagerAdapter {
    public List<Fragment> fragments;

    public SectionsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
      super(fm);
      this.fragments = fragments;
    }

    @Override
    public int getCount() {
      // A null list counts as zero pages.
      return fragments == null ? 0 : fragments.size();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Fragment getItem(int position) {
      return fragments == null ? null : fragments.get(position);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Does not call super, so no instance state is saved.
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The listener is removed before the receiver is unregistered. Then pending manager requests
    // are cancelled and the static reference is cleared so it does not outlive the activity.
    connectivityReceiver.removeConnectivityListener(this);
    unregisterReceiver(connectivityReceiver);
    releaseManagers();
    instance = null;

  }
}
