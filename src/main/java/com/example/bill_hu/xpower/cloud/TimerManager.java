package com.example.bill_hu.xpower.cloud;

import android.content.Context;
import android.util.Log;

import com.a.a.n;
import com.a.a.o;
import com.a.a.t;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.utility.AppHttpStack;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerManager {

    private static TimerManager instance;
    private n requestQueue;
    private Context context;
    private int timerMinutes;
    private long timestamp;

    public static synchronized TimerManager getInstance(Context context) {

        if (instance == null) {
            instance = new TimerManager(context);
        }
        return instance;
    }

    private TimerManager(Context context) {
        requestQueue = com.a.a.a.m.a(context, new AppHttpStack());
        this.context = context;
    }

    public void cancelRequests() {
        requestQueue.a(new n.a() {
            @Override
            public boolean a(com.a.a.m<?> request) {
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

    public void fetchTimer(final String deviceUuid, final ResponseCallback callback) {

        String url = "https://api.devicecloud.example/api/v3/devices/" + deviceUuid + "/timer";

        com.a.a.a.l request = new com.a.a.a.l(0, url,
                new o.b<String>() {
                    @Override
                    public void a(String response) {
                        Log.d("TimerManager", response);

                        try {
                            timerMinutes = new JSONObject(response).getInt("timer");
                            timestamp = new JSONObject(response).getInt("ts");
                            callback.onSuccess(response);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(new t(e));
                        }
                    }
                },
                new o.a() {
                    @Override
                    public void a(t error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                }) {
            @Override
            public Map<String, String> h() {
                Map<String, String> params = new HashMap<>();
                AuthManager authManager = AuthManager.getInstance(context);
                params.put("Authorization", authManager.getIdToken());
                return params;
            }
        };

        requestQueue.a(request);
    }



    public int getTimerMinutes() {
        return timerMinutes;
    }

    public void uploadTimer(final String deviceUuid, final ResponseCallback callback) {

        String url = "https://api.devicecloud.example/api/v3/devices/" + deviceUuid + "/timer";

        JSONObject upload_json = new JSONObject();
        try{
                upload_json.put("timer",getTimerMinutes());
                upload_json.put("ts",getTimestamp());
            }catch (JSONException e) {
            e.printStackTrace();
        }

        final String requestBody = upload_json.toString();

        com.a.a.a.l request = new com.a.a.a.l(1, url,
                new o.b<String>() {
                    @Override
                    public void a(String response) {
                        callback.onSuccess(response);
                    }
                },
                new o.a() {
                    @Override
                    public void a(t error) {
                        callback.onError(error);
                    }
                }) {
            @Override
            public String o() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> h() {
                Map<String, String> params = new HashMap<>();
                AuthManager authManager = AuthManager.getInstance(context);
                params.put("Authorization", authManager.getIdToken());
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            public byte[] p() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };

        requestQueue.a(request);
    }

    public long getTimestamp() {
        return timestamp;
    }
}
