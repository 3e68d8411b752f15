package com.example.bill_hu.xpower.activity;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.q;
import android.support.v7.app.e;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.example.bill_hu.xpower.callbacks.NetworkStatusListener;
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

/**
 * Tabbed screen for one device. All four fragments get the same dsn extra. A banner is shown while
 * there is no network connection.
 */
public class DeviceDetail extends e implements NetworkStatusListener {

  /**
   * Set in onCreate and not cleared in onDestroy.
   */
  private static DeviceDetail instance;
  private List<g> fragments;
  private NoScrollViewPager pager;
  private TabLayout tabLayout;
  private Toolbar toolbar;
  private WifiProvisioner connectivityReceiver;
  private TextView networkErrorText;

  /**
   * Cancels pending requests in the three shared managers, so they do not carry on after this
   * screen is gone.
   */
  private void releaseManagers() {
    ScheduleManager.getInstance(this).cancelRequests();
    TimerManager.getInstance(this).cancelRequests();
    NotificationHelper.getInstance(this).cancelRequests();
  }

  @Override
  public void onConnectivityChanged(final boolean connected) {
    // Views may only be changed on the main thread, and the thread this callback runs on is not
    // known.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        networkErrorText.setVisibility(connected == true ? View.GONE : View.VISIBLE);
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

    // Registered here and unregistered in onDestroy. The two calls must stay paired, because
    // unregistering a receiver that is not registered throws IllegalArgumentException.
    IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    connectivityReceiver = new WifiProvisioner(this);
    registerReceiver(connectivityReceiver, mFilter);
    connectivityReceiver.addConnectivityListener(this);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    networkErrorText = (TextView) findViewById(R.id.network_error);
    tabLayout = (TabLayout) findViewById(R.id.detail_tab);
    pager = (NoScrollViewPager) findViewById(R.id.detail_pager);

    this.a(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);

    String dsn = getIntent().getStringExtra("dsn");
    // This order must match the tab order below, because the tab index is used as the pager index.
    fragments = new ArrayList<g>();
    fragments.add(DeviceEnergyFragment.newInstance(dsn));
    fragments.add(DeviceScheduleFragment.newInstance(dsn));
    fragments.add(TimerFragment.newInstance(dsn));
    fragments.add(DeviceSettingsFragment.newInstance(dsn));

    tabLayout.a(tabLayout.a().c(R.drawable.icon_dev_energy_t).a("Energy"));
    tabLayout.a(tabLayout.a().c(R.drawable.icon_dev_schedule_f).a("Schedule"));
    tabLayout.a(tabLayout.a().c(R.drawable.icon_dev_timer_f).a("Timer"));
    tabLayout.a(tabLayout.a().c(R.drawable.icon_dev_setting_f).a("Settings"));

    pager.setScanScroll(false);
    // A limit of 5 is more than the four pages, so every fragment is kept once it is created.
    pager.setOffscreenPageLimit(5);
    pager.setAdapter(new SectionsPagerAdapter(f(), fragments));

    tabLayout.a(new TabLayout.c() {
      @Override
      public void b(TabLayout.f tab) {
      }

      @Override
      public void c(TabLayout.f tab) {
      }

      @Override
      public void a(TabLayout.f tab) {
        // The selected tab gets its _t icon and the others get _f. Cases 0 to 2 break, then reset
        // the settings icon after the switch. Case 3 returns after setting its own icon.
        pager.setCurrentItem(tab.c());
        switch (tab.c()) {
          case 0:
            tabLayout.a(0).c(R.drawable.icon_dev_energy_t);
            tabLayout.a(1).c(R.drawable.icon_dev_schedule_f);
            tabLayout.a(2).c(R.drawable.icon_dev_timer_f);
            break;
          case 1:
            tabLayout.a(0).c(R.drawable.icon_dev_energy_f);
            tabLayout.a(1).c(R.drawable.icon_dev_schedule_t);
            tabLayout.a(2).c(R.drawable.icon_dev_timer_f);
            break;
          case 2:
            tabLayout.a(0).c(R.drawable.icon_dev_energy_f);
            tabLayout.a(1).c(R.drawable.icon_dev_schedule_f);
            tabLayout.a(2).c(R.drawable.icon_dev_timer_t);
            break;
          case 3:
            tabLayout.a(0).c(R.drawable.icon_dev_energy_f);
            tabLayout.a(1).c(R.drawable.icon_dev_schedule_f);
            tabLayout.a(2).c(R.drawable.icon_dev_timer_f);
            tabLayout.a(3).c(R.drawable.icon_dev_setting_t);
            return;
          default:
            return;
        }
        tabLayout.a(3).c(R.drawable.icon_dev_setting_f);

      }
    });
  }

  public class SectionsPagerAdapter extends q {
    public List<g> fragments;

    public SectionsPagerAdapter(l fm, List<g> fragments) {
      super(fm);
      this.fragments = fragments;
    }

    @Override
    public int b() {
      // Zero pages when there is no list.
      return fragments == null ? 0 : fragments.size();
    }

    /**
     * Ignores the state it is given, so nothing is restored into the adapter.
     */
    @Override
    public void a(Parcelable state, ClassLoader loader) {
    }

    @Override
    public g a(int position) {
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
    // The listener is removed before the receiver is unregistered. Pending manager requests are
    // cancelled last.
    connectivityReceiver.removeConnectivityListener(this);
    unregisterReceiver(connectivityReceiver);
    releaseManagers();

  }
}
