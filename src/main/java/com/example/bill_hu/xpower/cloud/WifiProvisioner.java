/*
 * Helps move a plug onto Wi-Fi from the phone and reports the phone's connectivity changes. As a
 * receiver for CONNECTIVITY_ACTION, it tells each listener whether the active network is
 * connected. Three local HTTP calls to the plug's address read its device info, send an SSID and
 * password, and read provisioning status; each retries every second and they share one attempt
 * counter. connectToNetwork moves the phone onto a given network by reusing or recreating its
 * saved configuration, then polls each second until it connects or a timeout fires; both tasks run
 * on one static Handler.
 */
package com.example.bill_hu.xpower.cloud;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.bill_hu.xpower.callback.NetworkStatusListener;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.callback.ResultCallback;
import com.example.bill_hu.xpower.utility.AppHttpStack;
import com.example.bill_hu.xpower.utility.CredentialStore;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class WifiProvisioner extends BroadcastReceiver {

    /**
     * Notified from onReceive, in the order the listeners were added.
     */
    private List<NetworkStatusListener> connectivityListeners = new ArrayList<>();

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Supplies the plug address used by every local request, plus stored key/value pairs.
     */
    private CredentialStore preferences;
    private RequestQueue requestQueue;
    private Context context;
    /**
     * Shared by fetchDeviceInfo, sendWifiCredentials and fetchWifiStatus. Each call adds one, a
     * success resets it to 0, and the 15th failure in a row resets it and reports the error. Calls
     * that overlap count toward the same total.
     */
    int attempts;
    /**
     * Counts the seconds of connectToNetwork's poll, and is reset at each call.
     */
    int pollCount;
    /**
     * Static, so all instances share it. Clearing it in one connectToNetwork call also drops tasks
     * queued by another.
     */
    private static Handler handler = new Handler();
    /**
     * Holds the latest poll runnable and is reassigned by each connectToNetwork call.
     */
    private static Runnable pollTask;

    public String readPreference(String key) {
        return preferences.read(key);
    }

    public void savePreference(String key, String value) {
        preferences.save(key, value);
    }

    public boolean isWifiEnabled(){
        if(wifiManager.isWifiEnabled()){
           return true;
        }
        else{
            return false;
        }
    }

    /**
     * Handles only CONNECTIVITY_ACTION and ignores other actions. The state is read from the
     * active network rather than from the intent extras, and every listener gets the same true or
     * false.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            if (info != null && info.isConnected()) {
                for (NetworkStatusListener listener : connectivityListeners) {
                    listener.onStatusChanged(true);
                }
            } else {
                for (NetworkStatusListener listener : connectivityListeners) {
                    listener.onStatusChanged(false);
                }
            }
        }
    }

    /**
     * The constructor does not register this receiver. The caller must register it for
     * CONNECTIVITY_ACTION before onReceive can fire.
     */
    public WifiProvisioner(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        preferences = CredentialStore.getInstance(context);
        requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        this.context = context;
    }

    public void addConnectivityListener(NetworkStatusListener listener) {
        connectivityListeners.add(listener);
    }

    public void removeConnectivityListener(NetworkStatusListener listener) {
        connectivityListeners.remove(listener);
    }


    public boolean hasCameraPermission() {
        if (EasyPermissions.hasPermissions(context, Manifest.permission.CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks only fine location, so a grant of coarse location alone returns false.
     */
    public boolean hasLocationPermission() {
        if (EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Before Android M this always returns true. From M on, it returns false only when both the
     * GPS and network providers are off.
     */
    public boolean isLocationEnabled(){
        boolean enabled = true;
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gpsEnabled && !networkEnabled) {
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * startScan only requests a scan and returns at once. The returned list holds whatever results
     * the system has at that moment, which may come from an earlier scan.
     */
    public List<ScanResult> scanWifiNetworks() {

        wifiManager.getScanResults().clear();
        wifiManager.startScan();
        return wifiManager.getScanResults();
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }


    /**
     * GETs char.json from the plug. As an example of the retry, the first call sets attempts to 1
     * and each failure schedules a new call one second later, so the 15th failed request reports
     * the error after about 14 seconds of waiting.
     */
    public void fetchDeviceInfo(final ResponseCallback callback) {


        attempts++;
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + preferences.getPlugAddress() + "/char.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Reset so the next provisioning step starts its own count of 15.
                        attempts = 0;
                        callback.onSuccess(response);
                        Log.d("WifiProvisioner", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WifiProvision", "Esp32DeviceInfo error : " + error);

                        if (attempts >= 15) {
                            attempts = 0;
                            callback.onError(error);
                        } else {
                            // new Handler() binds to the thread delivering this error, which is
                            // the main thread under Volley's default delivery.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchDeviceInfo(callback);
                                }
                            }, 1000);
                        }
                    }
                });
        requestQueue.add(request);
    }


    /**
     * POSTs {"ssid", "passwd"} to prov.json. On failure it resends the same body, with the same
     * limit of 15 tries.
     */
    public void sendWifiCredentials(final String ssid, final String password, final ResponseCallback callback) {

        attempts++;
        JSONObject uploadJson = new JSONObject();
        try {

            uploadJson.put("ssid", ssid);
            uploadJson.put("passwd", password);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        final String requestBody = uploadJson.toString();

        StringRequest request = new StringRequest(Request.Method.POST, "http://" + preferences.getPlugAddress() + "/prov.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        attempts = 0;
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WifiProvision", "Esp32ConnectRouter error : " + error);

                        if (attempts >= 15) {
                            attempts = 0;
                            callback.onError(error);
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendWifiCredentials(ssid, password, callback);
                                }
                            }, 1000);
                        }
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }


            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };

        requestQueue.add(request);

    }

    /**
     * GETs prov.json for the plug's provisioning status, with the same retry rule. The response is
     * passed to the callback unparsed.
     */
    public void fetchWifiStatus(final ResponseCallback callback) {

        attempts++;
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + preferences.getPlugAddress() + "/prov.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        attempts = 0;
                        callback.onSuccess(response);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WifiProvision", "Esp32WiFiStatus error : " + error);

                        if (attempts >= 15) {
                            attempts = 0;
                            callback.onError(error);
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchWifiStatus(callback);
                                }
                            }, 1000);
                        }
                    }
                });
        requestQueue.add(request);
    }


    /**
     * The filter matches everything, so every pending request on this queue is cancelled.
     */
    public void cancelRequests() {
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                Log.d("WifiProvision", "RequestCancel: " + request);
                return true;
            }
        });
    }

    /**
     * Connects the phone to ssid. security selects the setup: 0 for open, 1 for WPA-PSK and 2 for
     * WEP. Any other value adds a configuration with no key management set. The callback, which
     * may be null, receives either "connected" or "Time out.".
     */
    public void connectToNetwork(final String ssid, final String password, final int security, int timeOutSec, final ResultCallback callback) {

        pollCount = 0;
        // Leaves the current network first, so the phone does not stay on it while the target
        // network is enabled.
        int currentNetId = wifiManager.getConnectionInfo().getNetworkId();
        wifiManager.disconnect();
        wifiManager.disableNetwork(currentNetId);


        // Fires after timeOutSec seconds unless a poll succeeds first. It clears every task on the
        // shared handler, which stops the poll, and then reports failure.
        handler.postDelayed(new Runnable() {
            public void run() {
                handler.removeCallbacksAndMessages(null);
                if (callback != null) {
                    callback.onFailure("Time out.");
                }
            }
        }, timeOutSec * 1000);

        // A saved entry with the same SSID, compared without quotes, is reused only if its
        // toString says it has connected before. Otherwise that entry is removed, so a fresh
        // configuration is added below.
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            for (final WifiConfiguration configuration : list) {
                if (configuration.SSID != null && configuration.SSID.replace("\"", "").equals(ssid)) {
                    if (configuration.toString().contains("hasEverConnected: true")) {
                        Log.d("WifiProvision", "reconnected existingWiFi");
                        wifiManager.enableNetwork(configuration.networkId, true);
                        wifiManager.reconnect();
                        // Runs each second and reposts itself first, so the
                        // removeCallbacksAndMessages call on success also clears that repost. On
                        // every fifth tick (5, 10, and so on) it repeats disconnect, enable and
                        // reconnect.
                        pollTask = new Runnable() {
                            @Override
                            public void run() {
                                handler.postDelayed(this, 1000);
                                Log.d("WifiProvision", "Reconnect WiFi time_count = " + pollCount);
                                pollCount++;

                                if (pollCount % 5 == 0) {
                                    wifiManager.disconnect();
                                    wifiManager.enableNetwork(configuration.networkId, true);
                                    wifiManager.reconnect();
                                }

                                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                                if (networkInfo != null && networkInfo.isConnected() && wifiManager.getConnectionInfo().getSSID().replace("\"", "").equals(ssid)) {
                                    Log.d("WifiProvision", wifiManager.getConnectionInfo().getSSID().replace("\"", "") + "       " + ssid);
                                    handler.removeCallbacksAndMessages(null);
                                    if (callback != null) {
                                        callback.onSuccess("connected");
                                    }
                                }
                            }
                        };
                        handler.postDelayed(pollTask, 1000);

                        // Returns early so the new-configuration path below is skipped; the poll
                        // and the timeout decide the result.
                        return;
                    } else {
                        wifiManager.removeNetwork(configuration.networkId);
                    }
                }
            }
        }

        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        // WifiConfiguration takes SSIDs and text keys wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";

        if (security == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (security == 2) {
            // Places the WEP password in key slot 0, which wepTxKeyIndex then selects.
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if (security == 1) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        }

        final int netId = wifiManager.addNetwork(config);
        // If the system rejects the configuration, no poll starts. The timeout is still pending
        // and will report "Time out.".
        if (netId == -1) {
            return;
        }

        Log.d("WifiProvision", "ConnectNewWiFi netId = " + netId);
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();

        // Runs the same poll as the reused-network path, but re-enables the new netId.
        pollTask = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, 1000);
                Log.d("WifiProvision", "Connect new WiFi time_count = " + pollCount);
                pollCount++;

                if (pollCount % 5 == 0) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(netId, true);
                    wifiManager.reconnect();
                }

                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                Log.d("WifiProvision", wifiManager.getConnectionInfo().getSSID().replace("\"", "") + "       " + ssid);
                // Success requires a connected active network whose SSID, with quotes stripped,
                // equals the target.
                if (networkInfo != null && networkInfo.isConnected() && wifiManager.getConnectionInfo().getSSID().replace("\"", "").equals(ssid)) {
                    Log.d("WifiProvision", wifiManager.getConnectionInfo().getSSID().replace("\"", "") + "       " + ssid);
                    handler.removeCallbacksAndMessages(null);
                    if (callback != null) {
                        callback.onSuccess("connected");
                    }
                }
            }
        };
        handler.postDelayed(pollTask, 1000);
    }



}
