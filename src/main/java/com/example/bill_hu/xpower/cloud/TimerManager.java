/*
 * Holds one device's timer length and timestamp and syncs them with the cloud timer endpoint
 * through a singleton Volley queue. fetchTimer overwrites both fields from the server's "timer"
 * and "ts" values, and setTimerMinutes and setTimestamp change them locally. uploadTimer posts
 * whatever the fields hold when it is called, so the setters must run before it. Each request
 * reads its Authorization header from AuthManager when Volley builds the headers.
 */
package com.example.bill_hu.xpower.cloud;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.utility.AppHttpStack;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerManager {

    private static TimerManager instance;
    private RequestQueue requestQueue;
    private Context context;
    /**
     * Minutes as received in "timer" or set by the caller. The value is 0 until either happens.
     */
    private int timerMinutes;
    /**
     * Read from "ts" as an int and widened to long. The value is 0 until fetched or set.
     */
    private long timestamp;

    /**
     * Creates the singleton lazily; only the first caller's Context is kept.
     */
    public static synchronized TimerManager getInstance(Context context) {

        if (instance == null) {
            instance = new TimerManager(context);
        }
        return instance;
    }

    /**
     * Gives this manager its own queue, which uses AppHttpStack.
     */
    private TimerManager(Context context) {
        requestQueue = Volley.newRequestQueue(context, new AppHttpStack());
        this.context = context;
    }

    /**
     * Cancels every request in this manager's queue, since the filter matches all of them.
     */
    public void cancelRequests() {
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                Log.d("TimerManager", "RequestCancel: " + request);
                return true;
            }
        });
    }


    public void setTimerMinutes(int timerMinutes) {
        this.timerMinutes = timerMinutes;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * GETs the timer. On success both fields are replaced before the callback runs.
     */
    public void fetchTimer(final String deviceUuid, final ResponseCallback callback) {

        String url = "https://api.devicecloud.example/api/v3/devices/" + deviceUuid + "/timer";

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("TimerManager", response);

                        try {
                            // A missing or non-integer key throws JSONException, which is turned
                            // into a VolleyError. If only "ts" fails, timerMinutes has already
                            // been updated.
                            timerMinutes = new JSONObject(response).getInt("timer");
                            timestamp = new JSONObject(response).getInt("ts");
                            // callback is invoked here without the null check the error listener
                            // uses, so it must be non-null.
                            callback.onSuccess(response);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(new VolleyError(e));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                return params;
            }
        };

        requestQueue.add(request);
    }



    public int getTimerMinutes() {
        return timerMinutes;
    }

    /**
     * POSTs the cached fields as {"timer": minutes, "ts": timestamp}. Both listeners call callback
     * directly, so it must be non-null.
     */
    public void uploadTimer(final String deviceUuid, final ResponseCallback callback) {

        String url = "https://api.devicecloud.example/api/v3/devices/" + deviceUuid + "/timer";

        JSONObject uploadJson = new JSONObject();
        try{
                uploadJson.put("timer",getTimerMinutes());
                uploadJson.put("ts",getTimestamp());
            }catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is fixed at call time, so setter calls made after this do not change a request
        // already queued.
        final String requestBody = uploadJson.toString();

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            // The token is fetched when Volley asks for headers, not when the request is built.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                params.put("Content-Type", "application/json");
                return params;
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

    public long getTimestamp() {
        return timestamp;
    }
}
