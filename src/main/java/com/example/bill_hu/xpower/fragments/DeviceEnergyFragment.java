/*
 * Shows live power and energy usage for one device, identified by the "dsn" argument, and lets the
 * user refresh it or switch its relay from the activity's toolbar. DeviceManager holds the
 * device's properties, and updateViews reads them back to redraw the two labels and the relay
 * icon. Redraws happen when the menu is created, when an IotMqttClient update arrives and when a
 * refresh request finishes. Refresh and relay clicks swap toolbar icons for a loading GIF until
 * the next redraw.
 */
package com.example.bill_hu.xpower.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.example.bill_hu.xpower.callback.DeviceUpdateListener;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.cloud.DeviceManager;
import com.example.bill_hu.xpower.cloud.IotMqttClient;
import com.example.bill_hu.xpower.errors.VolleyErrorMapper;
import com.powertech.xpower.R;

import java.io.IOException;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

public class DeviceEnergyFragment extends Fragment implements DeviceUpdateListener {

    private DeviceManager deviceRepository;
    private Toolbar toolbar;
    private TextView powerText, usageText;
    /**
     * Set from the arguments in onCreateView; every DeviceManager lookup and request uses it.
     */
    String deviceDsn;

    public static DeviceEnergyFragment newInstance(String dsn) {

        DeviceEnergyFragment fragment = new DeviceEnergyFragment();

        Bundle args = new Bundle();
        // onCreateView reads this key back, so the two must match.
        args.putString("dsn", dsn);
        fragment.setArguments(args);

        return fragment;
    }

    private void refreshDevice() {

        // Asks DeviceManager to reload the properties; updateViews then reads them from
        // DeviceManager, and the data string is not used.
        deviceRepository.fetchProperties(deviceDsn, new ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                // Success (and an error, below) restores the refresh icon that was swapped for the
                // loading animation, and updateViews resets the relay icon.
                toolbar.getMenu().findItem(R.id.refresh).setIcon(R.drawable.btn_top_refresh);
                updateViews();
            }

            @Override
            public void onError(VolleyError error) {
                toolbar.getMenu().findItem(R.id.refresh).setIcon(R.drawable.btn_top_refresh);
                updateViews();
                // Errors also show a short toast with the mapped message, after the views are
                // redrawn from the values DeviceManager already holds.
                Toast.makeText(getContext(), VolleyErrorMapper.getInstance().toErrorMessage(error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        IotMqttClient.getInstance(getContext()).removeMessageListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_energy, null);
        deviceRepository = DeviceManager.getInstance(getContext());
        // Requires the arguments set by newInstance; without them getArguments() returns null.
        deviceDsn = getArguments().getString("dsn");

        toolbar = getActivity().findViewById(R.id.toolbar);
        powerText = view.findViewById(R.id.power);
        usageText = view.findViewById(R.id.usage);

        // setHasOptionsMenu makes onCreateOptionsMenu below run, and the activity's toolbar
        // becomes the action bar holding this menu.
        setHasOptionsMenu(true);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Must stay paired with the removal in onDestroyView().
        IotMqttClient.getInstance(getContext()).addMessageListener(this);

        // set up the toolbar once the view has been returned
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // setUserVisibleHint(true) only sets up the toolbar when getView() is non-null, so the call is posted to
                // run after this method has returned the view.
                DeviceEnergyFragment.this.setUserVisibleHint(true);
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Only refresh and relay_btn are shown; the other four items are hidden.
        menu.findItem(R.id.done).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        menu.findItem(R.id.add).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(true);
        menu.findItem(R.id.relay_btn).setVisible(true);
        menu.findItem(R.id.save).setVisible(false);

        // update the initial power/usage values
        updateViews();
    }

    @Override
    public void onDeviceUpdate(String dsn, Map<String, String> map) {

        // The dsn and map are not used: any update triggers a full redraw, passed to the main
        // thread because views may only be changed there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });

    }

    public void updateViews() {

        float power;
        float usage;

        try {

            // A null or non-numeric value throws here, and the catch below leaves every view
            // unchanged, including the relay icon.
            power = Float.parseFloat(deviceRepository.getWattage(deviceDsn));
            usage = Float.parseFloat(deviceRepository.getWattHours(deviceDsn));


            // update views
            powerText.setText(""+(Math.round(power*10)/10f));
            usageText.setText(""+(Math.round(usage*10)/10f));


            // update relay state
            if (deviceRepository.getEventType(deviceDsn).equals("connected")) {
                if (deviceRepository.getSwitchStatus(deviceDsn).equals("0")) {
                    toolbar.getMenu().findItem(R.id.relay_btn).setIcon(R.drawable.btn_device_off);

                } else if (deviceRepository.getSwitchStatus(deviceDsn).equals("1")) {
                    toolbar.getMenu().findItem(R.id.relay_btn).setIcon(R.drawable.btn_device_on_press2);

                }
            } else {
                toolbar.getMenu().findItem(R.id.relay_btn).setIcon(R.drawable.btn_device_offline);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        // Each visible call replaces the toolbar title and both listeners, so this fragment's
        // handlers take over from any set earlier on the shared toolbar.
        if (getView() != null) {
            if (isVisibleToUser) {

                toolbar.setTitle(R.string.energy);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });

                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.refresh:
                                try {
                                    // If the GIF cannot be loaded the old icons stay, but the
                                    // refresh still runs; refreshDevice's callbacks restore the
                                    // refresh icon.
                                    GifDrawable gifDrawable = new GifDrawable(getResources(), R.drawable.loading);
                                    toolbar.getMenu().findItem(R.id.refresh).setIcon(gifDrawable);
                                    toolbar.getMenu().findItem(R.id.relay_btn).setIcon(gifDrawable);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                refreshDevice();
                                break;

                            case R.id.relay_btn:

                                // Clicks while the device is not connected do nothing.
                                if (deviceRepository.getEventType(deviceDsn).equals("connected")) {
                                    try {
                                        GifDrawable gifDrawable = new GifDrawable(getResources(), R.drawable.loading);
                                        toolbar.getMenu().findItem(R.id.relay_btn).setIcon(gifDrawable);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    if (deviceRepository.getSwitchStatus(deviceDsn).equals("0")) {
                                        // The relay is set to the opposite of the stored status
                                        // with no callback, so the loading icon only changes back
                                        // on the next updateViews, such as after a device update.
                                        deviceRepository.setRelay(deviceDsn,1,null);
                                    } else if (deviceRepository.getSwitchStatus(deviceDsn).equals("1")) {
                                    	deviceRepository.setRelay(deviceDsn,0,null);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // Every item counts as handled, including the default case.
                        return true;
                    }
                });
            }
        }
    }

}
