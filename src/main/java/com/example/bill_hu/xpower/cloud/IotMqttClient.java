/*
 * Keeps one AWS IoT MQTT connection for the app, signed with AuthManager's credentials provider,
 * and subscribes to every stored device's shadow update topic each time it connects. Incoming
 * accepted shadow updates are parsed, written into DeviceManager, and passed as a key-value map to
 * DeviceUpdateListeners, while connection status changes go to StatusListeners. getPolicies
 * fetches the policies over Volley, or creates them when none exist, using AuthManager's ID token
 * and identity ID as headers. connect sets the connected flag that the startCredentialRefresh loop
 * checks, and disconnect clears it and cancels any pending reconnect.
 */
package com.example.bill_hu.xpower.cloud;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.example.bill_hu.xpower.callback.DeviceUpdateListener;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.callback.StatusListener;
import com.example.bill_hu.xpower.utility.AppHttpStack;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IotMqttClient {

    /**
     * Created lazily by getInstance; later calls ignore their context argument.
     */
    private static IotMqttClient instance;

    private Context context;

    /**
     * True from connect or subscribeToShadow until disconnect; the refresh thread checks it only
     * after each 20-minute sleep, so it can make one more refresh after disconnect.
     */
    boolean connected;

    private DeviceManager deviceStore;
    private RequestQueue requestQueue;
    private AWSIotMqttManager mqttManager;
    /**
     * Copy-on-write lists give each iteration a snapshot taken when it began, so an add or remove
     * during a callback doesn't throw ConcurrentModificationException.
     */
    private List<DeviceUpdateListener> messageListeners = new CopyOnWriteArrayList<>();
    private List<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    /**
     * Holds only the fields from the latest shadow update and is cleared for each message; the
     * same map object goes to every listener, so a listener that keeps it sees it change on the
     * next message.
     */
    private Map<String, String> latestState = new HashMap<>();

    /**
     * Bound to the looper of the thread that first calls getInstance, so delayed reconnects run on
     * that thread.
     */
    private Handler handler = new Handler();

    private IotMqttClient(Context context) {
        // A random UUID per instance gives the connection its own MQTT client ID.
        this.mqttManager = new AWSIotMqttManager(UUID.randomUUID().toString(), "iot-endpoint.example");
        this.mqttManager.setAutoReconnect(true);
        // Keep-alive is 100 seconds, and automatic reconnect waits between 1 and 6 seconds between
        // attempts.
        this.mqttManager.setKeepAlive(100);
        this.mqttManager.setReconnectRetryLimits(1, 6);
        deviceStore = DeviceManager.getInstance(context);
        requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        this.context = context;
    }

    public static synchronized IotMqttClient getInstance(Context context) {
        if (instance == null) {
            instance = new IotMqttClient(context);
        }
        return instance;
    }

    /**
     * Listeners are kept in lists that screens may change while the MQTT thread walks them.
     * Adding the same listener twice makes it fire twice, and each remove drops only one entry.
     */
    public void addStatusListener(StatusListener listener) {

        statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {

        statusListeners.remove(listener);
    }

    public void addMessageListener(DeviceUpdateListener listener) {

        messageListeners.add(listener);
    }

    public void removeMessageListener(DeviceUpdateListener listener) {

        messageListeners.remove(listener);
    }

    /**
     * Sends a GET for the policies. If "policies" has no non-null first entry, it POSTs to create
     * them and reports that response instead. JSONArray.isNull(0) is also true for an empty array.
     * When parsing fails, the callback gets the error.
     */
    public void getPolicies(final ResponseCallback callback) {

        StringRequest request = new StringRequest(Request.Method.GET, "https://api.example/api/v3/iot/ws/policies", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("AwsMqttConnect", "GetPolicies : " + response);

                try {
                    JSONObject responseJson = new JSONObject(response);
                    JSONArray policies = responseJson.getJSONArray("policies");

                    if(policies.isNull(0)) {
                        requestCreatePolicies(callback);
                    }
                    else {
                        callback.onSuccess(response);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(new VolleyError(e));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                // Headers are built when the request is sent, so a token refreshed by
                // SessionFetcher is used by requests queued afterward.
                headers.put("Authorization", AuthManager.getInstance(context).getIdToken());
                headers.put("IdentityId", AuthManager.getInstance(context).getIdentityId());
                return headers;
            }
        };

        requestQueue.add(request);
    }

    /**
     * POSTs the identity ID to create the policy and reports the raw response to the same callback
     * that getPolicies was given.
     */
    private void requestCreatePolicies(final ResponseCallback callback) {

        JSONObject params = new JSONObject();
        try {
            // A null identity ID leaves the key out of the object, so the body is sent as {}.
            params.put("identityId", AuthManager.getInstance(context).getIdentityId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String requestBody = params.toString();

        StringRequest request = new StringRequest(Request.Method.POST, "https://api.example/api/v3/iot/ws/policies", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d("AwsMqttConnect", "CreatePolicies : " + response);
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.onError(error);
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

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", AuthManager.getInstance(context).getIdToken());
                return headers;
            }
        };

        requestQueue.add(request);
    }

    /**
     * The connected flag is set before connecting, so the refresh loop keeps running across
     * reconnects and failed attempts.
     */
    public void connect() {

        connected = true;

        try {
            // Uses whatever provider AuthManager holds at this moment, so connect must follow a
            // successful sign-in or session refresh; otherwise the manager is given null and the
            // exception is only logged.
            mqttManager.connect(AuthManager.getInstance(context).getCredentialsProvider(), new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(AWSIotMqttClientStatus status, final Throwable throwable) {

                    Log.d("AwsMqttConnect", "AWSIotMqttClientStatus : " + status.name());

                    if (status == AWSIotMqttClientStatus.Connected) {
                        // Runs on every Connected status, including after an automatic reconnect,
                        // so each stored device's topic is subscribed again each time.
                        for(int i = 0; i < deviceStore.getDeviceCount(); i++) {
                            subscribeToShadow(deviceStore.getDeviceId(i));
                        }
                    }
                    else if(status == AWSIotMqttClientStatus.ConnectionLost) {

                        // Each ConnectionLost status queues a full connect 10 seconds later,
                        // alongside the manager's own auto-reconnect; disconnect removes these
                        // pending calls.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connect();
                            }
                        }, 10000);
                    }

                    // Listeners hear every status, after the subscriptions above have been
                    // started.
                    Iterator<StatusListener> iterator = statusListeners.iterator();
                    while (iterator.hasNext()) {
                        StatusListener listener = iterator.next();
                        listener.onStatusChanged(status);
                    }
                }
            });
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every 20 minutes (1,200,000 ms) while connected, asks SessionFetcher for a new session,
     * which replaces AuthManager's provider and ID token. Each call starts another thread, so
     * calling this twice runs two loops, and an interrupt ends a loop through the catch.
     */
    public void startCredentialRefresh() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (connected) {
                        Thread.sleep(1200000);
                        Log.d("AwsMqttConnect", "refresh credentials provider");
                        SessionFetcher.getInstance(context).fetchSession(null);
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public void disconnect() {

        connected = false;
        this.mqttManager.disconnect();
        // Drops any pending 10-second reconnect so it cannot reopen the connection after
        // disconnect.
        handler.removeCallbacksAndMessages(null);
    }

    public void subscribeToShadow(final String deviceId) {

        connected = true;

        try {
            // QoS 1 is at-least-once delivery, so the same shadow update may arrive more than
            // once.
            mqttManager.subscribeToTopic("$aws/things/" + deviceId + "/shadow/update/accepted", AWSIotMqttQos.QOS1, new AWSIotMqttNewMessageCallback() {
                @Override
                public void onMessageArrived(String topic, byte[] data) {

                    try {

                        JSONObject dataJson = new JSONObject(new String(data));
                        // The prefix "$aws/things/" is 12 characters long, so this takes the 16
                        // characters that follow; a topic
                        // "$aws/things/ABCDEF0123456789/shadow/update/accepted" gives
                        // "ABCDEF0123456789", so device IDs are expected to be 16 characters.
                        String publisherId = topic.substring(12, 28);

                        Log.d("AwsMqttConnect", "onMessageArrived : " + topic + "      " + dataJson);

                        // Cleared before parsing, so an update from a device that is not in
                        // DeviceManager reaches listeners with an empty map.
                        latestState.clear();

                        // Updates without a reported section, for example desired-only ones, are
                        // dropped without notifying anyone.
                        if (dataJson.getJSONObject("state").has("reported")) {

                            JSONObject state = dataJson.getJSONObject("state").getJSONObject("reported");

                            for (int i = 0; i < deviceStore.getDeviceCount(); i++) {
                                String currentId = deviceStore.getDeviceId(i);
                                if (currentId.equals(publisherId)) {

                                    // Only these seven keys are copied, each read with getString,
                                    // so a numeric value such as 12.5 arrives as the string
                                    // "12.5".
                                    if (state.has("eventType")) {
                                        latestState.put("eventType", state.getString("eventType"));
                                        deviceStore.setEventType(currentId, state.getString("eventType"));
                                    }
                                    if (state.has("SwitchStatus")) {
                                        latestState.put("SwitchStatus", state.getString("SwitchStatus"));
                                        deviceStore.setSwitchStatus(currentId, state.getString("SwitchStatus"));
                                    }
                                    if (state.has("val_watt")) {
                                        latestState.put("val_watt", state.getString("val_watt"));
                                        deviceStore.setWattage(currentId, state.getString("val_watt"));
                                    }
                                    if (state.has("val_whr")) {
                                        latestState.put("val_whr", state.getString("val_whr"));
                                        deviceStore.setWattHours(currentId, state.getString("val_whr"));
                                    }
                                    if (state.has("temp")) {
                                        latestState.put("temp", state.getString("temp"));
                                        deviceStore.setTemperature(currentId, state.getString("temp"));
                                    }
                                    if (state.has("humi")) {
                                        latestState.put("humi", state.getString("humi"));
                                        deviceStore.setHumidity(currentId, state.getString("humi"));
                                    }
                                    if (state.has("contact")) {
                                        latestState.put("contact", state.getString("contact"));
                                        deviceStore.setContact(currentId, state.getString("contact"));
                                    }
                                }
                            }

                            // Every listener gets the publisher ID, even when it matched no stored
                            // device.
                            Iterator<DeviceUpdateListener> iterator = messageListeners.iterator();
                            while (iterator.hasNext()) {
                                DeviceUpdateListener listener = iterator.next();
                                listener.onDeviceUpdate(publisherId, latestState);
                            }
                        }
                    } catch (JSONException e) {
                        // A payload that is not JSON or has no "state" object ends here, is logged
                        // and skipped.
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unsubscribeFromShadow(final String deviceId) {
        try {
            // Any exception from the manager, for example when no connection exists, is only
            // logged.
            mqttManager.unsubscribeTopic("$aws/things/" + deviceId + "/shadow/update/accepted");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
