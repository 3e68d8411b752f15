/*
 * Lists nearby networks whose SSID contains "SmartPlug", rescanning every three seconds, and walks
 * the user through moving a tapped plug onto their own Wi-Fi. startScanning refills three parallel
 * lists plus wifiCount, and WifiScanAdapter reads them to draw one card per match. Tapping a card
 * asks for home credentials and joins the plug's network. It then runs provision, connectDevice,
 * pollWifiStatus, confirmDevice, bindDevice and completeSetup in turn, each started from the
 * previous step's success callback, some after a delay. Fields set early in that chain are read by
 * later steps and by the two error helpers, which rejoin the home network before showing a dialog.
 */
package com.example.bill_hu.xpower.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.callback.ResultCallback;
import com.example.bill_hu.xpower.cloud.DeviceManager;
import com.example.bill_hu.xpower.cloud.LoadingDialog;
import com.example.bill_hu.xpower.cloud.MessageDialog;
import com.example.bill_hu.xpower.cloud.WifiDialog;
import com.example.bill_hu.xpower.cloud.WifiProvisioner;
import com.example.bill_hu.xpower.errors.VolleyErrorMapper;
import com.powertech.xpower.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class WifiScanFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
    private Toolbar toolbar;
    private RecyclerView wifiList;
    private WifiProvisioner wifiHelper;
    private DeviceManager deviceManager;
    /**
     * Set during provisioning: setupSsid and setupPassword from the WifiDialog entries, targetSsid
     * from the tapped card, deviceDsn from the device info response; later steps and the error
     * helpers read them.
     */
    String deviceDsn, setupSsid, setupPassword, targetSsid;
    /**
     * Shown from the card tap through the provisioning chain; completeSetup and the error paths
     * dismiss it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Parallel lists: index i of each describes the same matching network. All three are cleared
     * and refilled together on each scan, so their sizes match wifiCount.
     */
    private List<String> ssidList = new ArrayList<>(), capabilityList = new ArrayList<>();
    private List<Integer> levelList = new ArrayList<>();
    /**
     * Count of matching networks from the last scan; the adapter returns it as its item count, so
     * it must equal the list sizes.
     */
    private int wifiCount;
    /**
     * Static, so every instance of this fragment shares it; onDestroyView removes all its pending
     * callbacks, which stops the scan loop.
     */
    private static Handler handler = new Handler();
    private static Runnable scanRunnable;

    public static WifiScanFragment newInstance() {
        return new WifiScanFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_prov_scan_sig, container, false);

        loadingDialog = new LoadingDialog(getContext());
        deviceManager = DeviceManager.getInstance(getContext());
        wifiHelper = new WifiProvisioner(getContext());
        toolbar = getActivity().findViewById(R.id.toolbar);
        wifiList = view.findViewById(R.id.wifi_rcv);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.wifi_scan_sig);
        wifiList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts empty because wifiCount is 0 until the first scan completes.
        wifiList.setAdapter(new WifiScanAdapter());

        // With Wi-Fi off, confirming closes the whole activity, while cancelling leaves this
        // screen open.
        if (!wifiHelper.isWifiEnabled()) {
            final MessageDialog messageDialog = MessageDialog.newInstance(0, getString(R.string.wifi_no_open));
            messageDialog.show(getFragmentManager(), "dialog");
            messageDialog.setListener(new MessageDialog.MessageDialogListener() {
                @Override
                public void onCancel() {
                    messageDialog.dismiss();
                }

                @Override
                public void onConfirm(Map<String, String> data) {
                    messageDialog.dismiss();
                    getActivity().finish();
                }
            });
        }
        if (!wifiHelper.isWifiEnabled()) {
            final MessageDialog messageDialog = MessageDialog.newInstance(0, getString(R.string.wifi_no_open));
            messageDialog.show(getFragmentManager(), "dialog");
            messageDialog.setListener(new MessageDialog.MessageDialogListener() {
                @Override
                public void onCancel() {
                    messageDialog.dismiss();
                }

                @Override
                public void onConfirm(Map<String, String> data) {
                    messageDialog.dismiss();
                    getActivity().finish();
                }
            });
        }

        // Android requires location permission for Wi-Fi scan results to be returned; the answer
        // arrives through onRequestPermissionsResult.
        if (!wifiHelper.hasLocationPermission()) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

        // Unlike the Wi-Fi dialog, confirming here opens the system location settings instead of
        // finishing.
        if (!wifiHelper.isLocationEnabled()) {
            final MessageDialog messageDialog = MessageDialog.newInstance(0,
                    getString(R.string.location_gps_not_enable));
            messageDialog.show(getFragmentManager(), "dialog");
            messageDialog.setListener(new MessageDialog.MessageDialogListener() {
                @Override
                public void onCancel() {
                    messageDialog.dismiss();
                }

                @Override
                public void onConfirm(Map<String, String> data) {
                    messageDialog.dismiss();
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Scanning starts whatever the checks above found.
        startScanning();
        return view;
    }

    /**
     * Left empty; the scan loop started in onCreateView keeps polling either way.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * Inflates the shared toolbar menu and shows only the refresh item, whose icon startScanning
     * swaps between a static and an animated image.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.toolbar_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.findItem(R.id.done).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        menu.findItem(R.id.add).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(true);
        menu.findItem(R.id.relay_btn).setVisible(false);
        menu.findItem(R.id.save).setVisible(false);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial opens the settings dialog, because the system will not show its
        // permission prompt again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setTitle(R.string.location_permissions_title).setRationale(R.string.location_permissions_rationale)
                    .setPositiveButton(R.string.settings).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending runnable on the shared handler, including the
        // self-reposting scanRunnable.
        handler.removeCallbacksAndMessages(null);
        wifiHelper.cancelRequests();
    }

    private void startScanning() {
        // Sorts by level, strongest first: levels -40 and -70 compare as -1, so -40 comes first,
        // and equal levels return 0.
        final Comparator<ScanResult> comparator = new Comparator<ScanResult>() {
            public int compareLevels(ScanResult sr0, ScanResult sr1) {
                int value = 1;
                if (sr0.level > sr1.level)
                    value = -1;
                else if (sr0.level == sr1.level)
                    value = 0;
                return value;
            }

            @Override
            public int compare(ScanResult s0, ScanResult s1) {
                return compareLevels(s0, s1);
            }
        };
        scanRunnable = new Runnable() {
            @Override
            public void run() {
                // Reposts itself before doing the work, so a scan runs every three seconds until
                // onDestroyView removes it.
                handler.postDelayed(this, 3000);
                List<ScanResult> wifiResults = wifiHelper.scanWifiNetworks();
                wifiCount = 0;
                ssidList.clear();
                capabilityList.clear();
                levelList.clear();
                // Sorting before filtering keeps the cards in strongest-first order.
                Collections.sort(wifiResults, comparator);
                // An empty scan shows the static refresh icon and a non-empty one shows the
                // animated GIF; if the GIF fails to load, the error is only printed and the icon
                // stays as it was.
                if (wifiResults.size() == 0) {
                    toolbar.getMenu().findItem(R.id.refresh).setIcon(R.drawable.btn_top_refresh);
                } else {
                    try {
                        GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.loading);
                        toolbar.getMenu().findItem(R.id.refresh).setIcon(gifFromResource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < wifiResults.size(); i++) {
                    // Case-sensitive substring match: "MySmartPlug_2" matches, while "smartplug"
                    // does not.
                    if (wifiResults.get(i).SSID.indexOf("SmartPlug") > -1) {
                        wifiCount++;
                        ssidList.add(wifiResults.get(i).SSID);
                        capabilityList.add(wifiResults.get(i).capabilities);
                        levelList.add(wifiResults.get(i).level);

                    }
                }
                // Redraws the whole list from the refilled parallel lists.
                wifiList.getAdapter().notifyDataSetChanged();
            }
        };
        handler.postDelayed(scanRunnable, 3000);
    }

    /**
     * Holds no data of its own; it reads the fragment's parallel lists and wifiCount directly.
     */
    private class WifiScanAdapter extends RecyclerView.Adapter<WifiCardHolder> {
        @Override
        public int getItemCount() {
            return wifiCount;
        }

        @Override
        public WifiCardHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        public WifiCardHolder createHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = (LayoutInflater) WifiScanFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.cardview_wifi, viewGroup, false);
            return new WifiCardHolder(view);
        }

        @Override
        public void onBindViewHolder(WifiCardHolder wifiCardHolder, int position) {
            bindHolder(wifiCardHolder, position);

        }

        /**
         * Binds one card from index position of the parallel lists and sets up the provisioning
         * flow for a tap on it.
         */
        public void bindHolder(WifiCardHolder holder, final int position) {
            holder.ssidText.setText(ssidList.get(position));
            // Any capabilities string containing "WPA" shows the lock; otherwise the lock is
            // hidden with INVISIBLE, so it keeps its space in the layout.
            if (capabilityList.get(position).indexOf("WPA") > -1) {
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.lockIcon.setImageResource(R.drawable.ic_lock_black_24dp);
            } else {
                holder.lockIcon.setVisibility(View.INVISIBLE);
            }
            // Maps the dBm level to one of four bar icons: -45 gives sig4, -60 gives sig3, -75
            // gives sig2 and -90 gives sig1. A level above 0 or below -100 matches no branch, so
            // the recycled view keeps its previous icon.
            if (levelList.get(position) <= 0 && levelList.get(position) >= -50) {
                holder.signalIcon.setImageResource(R.drawable.wifi_sig4);
            } else if (levelList.get(position) < -50 && levelList.get(position) >= -70) {
                holder.signalIcon.setImageResource(R.drawable.wifi_sig3);
            } else if (levelList.get(position) < -70 && levelList.get(position) >= -80) {
                holder.signalIcon.setImageResource(R.drawable.wifi_sig2);
            } else if (levelList.get(position) < -80 && levelList.get(position) >= -100) {
                holder.signalIcon.setImageResource(R.drawable.wifi_sig1);
            }

            // position is final and captured here, so the click reads ssidList at the index it had
            // when the card was bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final WifiDialog wifiDialog = WifiDialog.newInstance();
                    wifiDialog.show(WifiScanFragment.this.getFragmentManager(), "dialog");
                    // Not cancelable, so it closes only through its own cancel or confirm
                    // callbacks.
                    wifiDialog.setCancelable(false);
                    wifiDialog.setListener(new WifiDialog.WifiDialogListener() {
                        @Override
                        public void onCancel() {
                            wifiDialog.dismiss();
                        }

                        @Override
                        public void onConfirm(final Map<String, String> data) {
                            wifiDialog.dismiss();
                            loadingDialog.showLoading(WifiScanFragment.this.getString(R.string.process_loading), false, null);
                            // The home network's credentials, from the dialog's "ssid" and "pass"
                            // entries, are saved before the phone leaves for the plug's network.
                            wifiHelper.savePreference(data.get("ssid"), data.get("pass"));
                            // Kept so connectDevice can check, and if needed rejoin, the plug's
                            // network after sending credentials.
                            targetSsid = ssidList.get(position);
                            // Joins the plug's network with no password. On success, provisioning
                            // starts one second later; on failure, the spinner closes and the
                            // message is shown without finishing the activity.
                            wifiHelper.connectToNetwork(ssidList.get(position), null,
                                    0, 30, new ResultCallback() {
                                        @Override
                                        public void onSuccess(String message) {
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    provision(data.get("ssid"), data.get("pass"));
                                                }
                                            }, 1000);
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            loadingDialog.dismiss();
                                            MessageDialog.newInstance(0, message).show(WifiScanFragment.this.getFragmentManager(), "dialog");
                                        }
                                    });
                        }
                    });
                }
            });
        }
    }

    private class WifiCardHolder extends RecyclerView.ViewHolder {
        private TextView ssidText;
        private ImageView lockIcon;
        private ImageView signalIcon;

        public WifiCardHolder(View itemView) {
            super(itemView);
            ssidText = itemView.findViewById(R.id.card_ssid);
            lockIcon = itemView.findViewById(R.id.card_lock);
            signalIcon = itemView.findViewById(R.id.card_signal);
        }
    }

    /**
     * Stores the credentials first so every later error path can rejoin that network. If the info
     * response has no dsn, the chain stops there with the error shown.
     */
    private void provision(final String ssid, final String password) {
        setupSsid = ssid;
        setupPassword = password;

        // Asks the device for its info over the plug's network; the dsn is stored for
        // confirmDevice and completeSetup, and credentials are sent one second later.
        wifiHelper.fetchDeviceInfo(new ResponseCallback() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject json = new JSONObject(response);
                    deviceDsn = json.getString("dsn");

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            connectDevice(ssid, password);
                        }
                    }, 1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    showErrorMessage(e.getMessage());
                }
            }

            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                // Rejoins the home network with no callback and shows the mapped Volley error;
                // unlike showError, confirming this dialog does not finish the activity.
                wifiHelper.connectToNetwork(setupSsid, setupPassword, 1, 30, null);
                MessageDialog.newInstance(0, VolleyErrorMapper.getInstance().toErrorMessage(error)).show(getFragmentManager(), "dialog");
            }
        });
    }

    /**
     * Sends the home credentials to the plug. Three seconds after success it checks that the phone
     * is still on targetSsid, rejoins it if not, and then polls the plug's Wi-Fi status.
     */
    private void connectDevice(final String ssid, String password) {
        wifiHelper.sendWifiCredentials(ssid, password, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // WifiInfo reports the SSID wrapped in quotes
                        if (wifiHelper.getConnectionInfo().getSSID().equals("\"" + targetSsid + "\"")) {
                            pollWifiStatus();
                        } else {
                            wifiHelper.connectToNetwork(targetSsid, null, 0, 30, new ResultCallback() {
                                @Override
                                public void onSuccess(String message) {
                                    pollWifiStatus();
                                }

                                @Override
                                public void onFailure(String message) {
                                    loadingDialog.dismiss();
                                    showErrorMessage(message);
                                }
                            });
                        }
                    }
                }, 3000);
            }

            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                // Same recovery as provision's error path: rejoin the home network and show the
                // mapped error.
                wifiHelper.connectToNetwork(setupSsid, setupPassword, 1, 30, null);
                MessageDialog.newInstance(0, VolleyErrorMapper.getInstance().toErrorMessage(error)).show(getFragmentManager(), "dialog");
            }
        });
    }

    /**
     * Polls the plug's status once a second while it reports 0 or 1. Status 2 returns the phone to
     * the home network and confirms the device, and 3 shows the wrong-password message. Any other
     * value matches no case, so nothing further is scheduled.
     */
    private void pollWifiStatus() {
        wifiHelper.fetchWifiStatus(new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // getInt throws JSONException when "wifi" is missing or not numeric, which the
                    // catch below reports.
                    int wifiStatus = json.getInt("wifi");
                    switch (wifiStatus) {
                        case 0:
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pollWifiStatus();
                                }
                            }, 1000);
                            break;

                        case 1:
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pollWifiStatus();
                                }
                            }, 1000);
                            break;

                        case 2:
                            // Replaces the loading text with the confirming message before the
                            // phone leaves the plug's network.
                            loadingDialog.dismiss();
                            loadingDialog.showLoading(getString(R.string.process_confirming), false, null);
                            // Rejoins the home network with the saved credentials; five seconds
                            // after success, confirmDevice registers the device.
                            wifiHelper.connectToNetwork(setupSsid, setupPassword, 1, 30, new ResultCallback() {
                                @Override
                                public void onSuccess(String message) {
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            confirmDevice();
                                        }
                                    }, 5000);
                                }

                                @Override
                                public void onFailure(String message) {
                                    loadingDialog.dismiss();
                                    showErrorMessage(message);
                                }
                            });
                            break;

                        case 3:
                            loadingDialog.dismiss();
                            showErrorMessage(getString(R.string.wifi_pass_error));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    showErrorMessage(e.getMessage());
                }
            }

            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                showError(error);
            }
        });
    }

    /**
     * Registers deviceDsn through deviceManager and moves on to bindDevice; errors go to
     * showError.
     */
    private void confirmDevice() {
        deviceManager.addDevice(deviceDsn, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                bindDevice();
            }

            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                showError(error);
            }
        });
    }

    /**
     * Fetches the device list; the response body is not read, and success only moves on to
     * completeSetup.
     */
    private void bindDevice() {
        deviceManager.fetchDevices(new ResponseCallback() {
            @Override
            public void onSuccess(String response) {

                completeSetup();
            }

            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                showError(error);
            }
        });
    }

    /**
     * Last step: fetches properties for deviceDsn, then closes the spinner and finishes the
     * activity.
     */
    private void completeSetup() {
        deviceManager.fetchProperties(deviceDsn, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                getActivity().finish();
            }

            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                showError(error);
            }
        });
    }

    /**
     * Logs the error and rejoins the home network only if the phone is not on it; the added quotes
     * match how WifiInfo reports SSIDs. It then shows the mapped message: confirming finishes the
     * activity, while cancelling only closes the dialog.
     */
    private void showError(VolleyError error) {
        Log.d("WiFiProvScanSignal", error + "");
        if (!wifiHelper.getConnectionInfo().getSSID().equals("\"" + setupSsid + "\"")) {
            wifiHelper.connectToNetwork(setupSsid, setupPassword, 1, 30, null);
        }
        final MessageDialog messageDialog = MessageDialog.newInstance(0,
                VolleyErrorMapper.getInstance().toErrorMessage(error));
        messageDialog.show(getFragmentManager(), "dialog");
        messageDialog.setListener(new MessageDialog.MessageDialogListener() {
            @Override
            public void onCancel() {
                messageDialog.dismiss();
            }

            @Override
            public void onConfirm(Map<String, String> data) {
                messageDialog.dismiss();
                getActivity().finish();
            }
        });
    }

    /**
     * Same flow as showError for a plain text message, used for JSON failures, connection failures
     * and the wrong-password status.
     */
    private void showErrorMessage(String message) {
        Log.d("WiFiProvScanSignal", message);
        if (!wifiHelper.getConnectionInfo().getSSID().equals("\"" + setupSsid + "\"")) {
            wifiHelper.connectToNetwork(setupSsid, setupPassword, 1, 30, null);
        }
        final MessageDialog messageDialog = MessageDialog.newInstance(0, message);
        messageDialog.show(getFragmentManager(), "dialog");
        messageDialog.setListener(new MessageDialog.MessageDialogListener() {
            @Override
            public void onCancel() {
                messageDialog.dismiss();
            }

            @Override
            public void onConfirm(Map<String, String> data) {
                messageDialog.dismiss();
                getActivity().finish();
            }
        });
    }
}
