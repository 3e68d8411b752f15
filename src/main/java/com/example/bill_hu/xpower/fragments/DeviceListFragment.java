/*
 * Shows the user's devices as a scrolling list of cards and lets the user refresh, toggle a relay,
 * open a device's detail screen or start adding a device. All data comes from the shared
 * DeviceManager store. A refresh fetches the device list and then each device's properties, and
 * each completed fetch clears the spinner and rebinds the whole list from the store. The fragment
 * subscribes to the IotMqttClient singleton when its view is created and unsubscribes in
 * onDestroyView. While subscribed, it refetches on a Connected status and rebinds when a device
 * reports changed properties. The adapter reads the store by position on every bind, so rows
 * reflect whatever the store holds at that moment.
 */
package com.example.bill_hu.xpower.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.example.bill_hu.xpower.activity.DeviceDetail;
import com.example.bill_hu.xpower.activity.WiFiActivity;
import com.example.bill_hu.xpower.cloud.DeviceManager;
import com.example.bill_hu.xpower.cloud.IotMqttClient;
import com.example.bill_hu.xpower.callback.DeviceUpdateListener;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.callback.StatusListener;
import com.example.bill_hu.xpower.errors.VolleyErrorMapper;
import com.example.bill_hu.xpower.utility.ClickGuard;
import com.powertech.xpower.R;

import java.io.IOException;
import java.util.Map;

/**
 * The two listener interfaces receive the MQTT client's connection status changes and per-device
 * property updates.
 */
public class DeviceListFragment extends android.support.v4.app.Fragment implements StatusListener,DeviceUpdateListener{
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set in onCreateView; the adapter, both refresh methods and onResume read from it, so it must
     * be assigned before any of them run.
     */
    private DeviceManager deviceStore;

    public DeviceListFragment() {
    }

    public static DeviceListFragment newInstance() {
        return new DeviceListFragment();
    }

    /**
     * Fetches one device's properties into the store. Success rebinds the whole list rather than
     * one row, and an error shows a mapped message. Both paths clear the spinner, so with several
     * devices it stops when the first reply arrives.
     */
    private void refreshDevice(final String dsn) {
        deviceStore.fetchProperties(dsn, new ResponseCallback() {

            @Override
            public void onError(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(getActivity(), VolleyErrorMapper.getInstance().toErrorMessage(error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                swipeRefresh.setRefreshing(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows the spinner, then fetches the device list. A non-null response starts one property
     * fetch per listed device, and those callbacks clear the spinner. A null response has nothing
     * to follow up, so the spinner is cleared and the list rebound here.
     */
    private void refreshDevices() {
        swipeRefresh.setRefreshing(true);
        deviceStore.fetchDevices(new ResponseCallback() {

            @Override
            public void onError(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(getActivity(), VolleyErrorMapper.getInstance().toErrorMessage(error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                    if(response != null){
                        for (int i = 0; i < deviceStore.getDeviceCount(); i++) {
                            refreshDevice(deviceStore.getDeviceId(i));
                        }
                    }
                    else{
                        swipeRefresh.setRefreshing(false);
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_device_list, null);

        deviceStore = DeviceManager.getInstance(getContext());

        // The toolbar and drawer live in the host activity's layout, not in this fragment's view,
        // so they are looked up through getActivity().
        toolbar = getActivity().findViewById(R.id.toolbar);
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);

        swipeRefresh = view.findViewById(R.id.devlist_swipe_refresh);
        recyclerView = view.findViewById(R.id.devlist_rcv);

        // Without this, onCreateOptionsMenu is not called for this fragment.
        this.setHasOptionsMenu(true);

        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new DeviceAdapter());

        // Registering both callbacks here pairs with their removal in onDestroyView; either one
        // can fire while the fragment's view exists.
        IotMqttClient.getInstance(getContext()).addStatusListener(this);
        IotMqttClient.getInstance(getContext()).addMessageListener(this);

        // Runs the toolbar and drawer setup in onHiddenChanged(false) once on creation, before any fetch can
        // rebind the list.
        onHiddenChanged(false);

        // The list is fetched only when the store is empty. A store already filled, as when the
        // view is recreated, is shown as is, and onResume fetches properties for any device
        // missing them.
        if(deviceStore.getDeviceCount() == 0){
            refreshDevices();
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.add: {
                        // A second tap in quick succession is swallowed, so WiFiActivity is not
                        // started twice.
                        if(ClickGuard.isFastDoubleClick())return true;
                        Intent intent = new Intent(getActivity(), WiFiActivity.class);
                        DeviceListFragment.this.startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
                        break;
                    }
                }
                // Every item, handled or not, is reported as consumed.
                return true;
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshDevices();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource is shared with other screens, so every item except add is hidden here.
        inflater.inflate(R.menu.toolbar_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.done).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        menu.findItem(R.id.add).setVisible(true);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.relay_btn).setVisible(false);
        menu.findItem(R.id.save).setVisible(false);
    }

    @Override
    public void onStatusChanged(final AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus status) {
        // Only Connected triggers anything. The refresh touches views, so it is posted to the UI
        // thread.
        switch (status) {
            case Connected:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshDevices();
                    }
                });
                break;
        }
    }


    @Override
    public void onDeviceUpdate(final String dsn, Map<String, String> changedProperties) {
        // An update with no changed properties causes no rebind.
        if (!changedProperties.isEmpty()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the false case does anything. It unlocks the drawer, and the title,
        // navigation icon and list are reset.
        if (!hidden) {
            /*Change Title*/
            toolbar.setTitle(R.string.devices);
            /*show menu button*/
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            // The toggle is not kept. Its constructor wires the toolbar's navigation button to the
            // drawer, and the icon is replaced on the next line.
            new android.support.v7.app.ActionBarDrawerToggle(getActivity(),
                    drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            toolbar.setNavigationIcon(R.drawable.btn_top_menu);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Caches the card's child views so each bind avoids repeated lookups. The sensor fields are
     * only shown for the ids handled in bindDevice.
     */
    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView dsnView;
        private ImageButton relayButton;

        private LinearLayout sensorLayout;
        private TextView tempView;
        private TextView humiView;
        private TextView contactView;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.device_name);
            dsnView = itemView.findViewById(R.id.device_dsn);
            relayButton = itemView.findViewById(R.id.relay_button);

            sensorLayout = itemView.findViewById(R.id.device_sensor);
            tempView = itemView.findViewById(R.id.temp);
            humiView = itemView.findViewById(R.id.humi);
            contactView = itemView.findViewById(R.id.contact);
        }
    }

    /**
     * There is a single view type, and the row count is read live from the store, so
     * notifyDataSetChanged is enough to reflect new or removed devices.
     */
    private class DeviceAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return deviceStore.getDeviceCount();
        }

        public DeviceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but without attaching lets the RecyclerView add the card
            // itself while still applying the card's layout parameters.
            View view = inflater.inflate(R.layout.cardview_device, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindDevice((DeviceViewHolder) holder, position);
        }

        /**
         * Any exception while reading or formatting the store's values is caught and printed,
         * leaving that row partly bound.
         */
        public void bindDevice(final DeviceViewHolder holder, int position) {
            try {
                final String dsn = deviceStore.getDeviceId(position);
                // Only the two listed ids show the sensor panel. Every other id hides it, which
                // also resets a recycled card that showed it before.
                switch (dsn) {
                    case "PT17418520000011":
                    case "PT17419250000003":
                        holder.sensorLayout.setVisibility(View.VISIBLE);
                        // Readings are parsed and rounded to one decimal, so "23.456" shows as
                        // "23.5". A null reading shows empty. String.format uses the default
                        // locale, so the decimal mark may be a comma.
                        holder.tempView.setText(deviceStore.getTemperature(dsn) == null ? "" : String.format("%.1f", Double.parseDouble(deviceStore.getTemperature(dsn))));
                        holder.humiView.setText(deviceStore.getHumidity(dsn) == null ? "" : String.format("%.1f", Double.parseDouble(deviceStore.getHumidity(dsn))));
                        holder.contactView.setText(deviceStore.getContact(dsn));

                        break;

                    default:
                        holder.sensorLayout.setVisibility(View.GONE);
                        break;
                }

                holder.nameView.setText(deviceStore.getFriendlyName(dsn));
                holder.dsnView.setText(dsn);

                // A device counts as online only when its event type is "connected". A status of
                // "0" shows the off image and "1" the on image; any other status leaves whatever
                // image the recycled card had.
                if ("connected".equals(deviceStore.getEventType(dsn))) {
                    if (deviceStore.getSwitchStatus(dsn).equals("0")) {
                        holder.relayButton.setImageResource(R.drawable.btn_device_off);
                    } else if (deviceStore.getSwitchStatus(dsn).equals("1")) {
                        holder.relayButton.setImageResource(R.drawable.btn_device_on_press2);
                    }
                } else {
                    holder.relayButton.setImageResource(R.drawable.btn_device_offline);
                }
                // Taps do nothing unless the device is connected. The button then shows a loading
                // animation and requests the opposite relay state. No callback is passed, so the
                // animation stays until a later rebind redraws the row, such as one triggered by
                // onDeviceUpdate.
                holder.relayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (null==deviceStore.getEventType(dsn)) return;
                        if (deviceStore.getEventType(dsn).equals("connected")) {

                            try {
                                pl.droidsonroids.gif.GifDrawable gifFromResource =
                                        new pl.droidsonroids.gif.GifDrawable(getResources(), R.drawable.loading);
                                holder.relayButton.setImageDrawable(gifFromResource);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (deviceStore.getSwitchStatus(dsn).equals("0")) {
                                deviceStore.setRelay(dsn, 1, null);
                            } else if (deviceStore.getSwitchStatus(dsn).equals("1")){
                                deviceStore.setRelay(dsn, 0, null);
                            }
                        }
                    }
                });
                // Opens the detail screen for this row's device, passing its id under the "dsn"
                // extra, with the same double-tap guard as the add item.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ClickGuard.isFastDoubleClick())return;
                        Intent intent = new Intent(getActivity(), DeviceDetail.class);
                        intent.putExtra("dsn", dsn);
                        DeviceListFragment.this.startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Plugs listed without properties (the list was fetched again on another screen, as after
        // adding or removing a plug) get them fetched, as the list's own refresh does.
        for (int i = 0; i < deviceStore.getDeviceCount(); i++) {
            if (deviceStore.getEventType(deviceStore.getDeviceId(i)) == null)
                refreshDevice(deviceStore.getDeviceId(i));
        }
        // Rebinds right away so cached values show while the queued property fetches run.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removal mirrors the registration in onCreateView, so a destroyed view no longer receives
        // status changes or device updates.
        IotMqttClient.getInstance(getContext()).removeStatusListener(this);
        IotMqttClient.getInstance(getContext()).removeMessageListener(this);
    }

}
