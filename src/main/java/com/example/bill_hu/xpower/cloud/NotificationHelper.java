/*
 * Shows local status notifications on a single channel and calls the notification endpoints of the
 * device API. Those calls log this install out and fetch or submit a per-device notification code.
 * Requests go through this class's own Volley queue with the AuthManager ID token in
 * Authorization, and getToken supplies the Firebase instance ID token that identifies the install.
 * On Android 8.0 and later, createChannel has to run before showNotification, because a
 * notification on a channel that does not exist is not shown. cancelRequests drops everything
 * still pending in this queue.
 */
package com.example.bill_hu.xpower.cloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.utility.AppHttpStack;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息通知工具类
 * 实现了单例模式，仅创建该类的一个实例来传递信息
 */
public class NotificationHelper {
    /**
     * Holds the one shared instance; getInstance creates it.
     */
    private static NotificationHelper instance;
    private Context context;
    /**
     * This queue is separate from DeviceManager's, so cancelRequests affects only requests sent
     * from this class.
     */
    private RequestQueue requestQueue;
    private NotificationManager notificationManager;
    /**
     * The last value getToken read; it is replaced on every call.
     */
    String token;

    private NotificationHelper(Context context){
        requestQueue = Volley.newRequestQueue(context,new AppHttpStack());
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls build one instance; later context arguments are
     * ignored.
     */
    public static synchronized NotificationHelper getInstance(Context context){
        if (instance == null)
            instance = new NotificationHelper(context);
        return instance;
    }

    //创建一个msg的消息通道（仅在Android 8.0及以上有效）
    public void createChannel(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The id "msg" must match the channel id passed to the builder in showNotification;
            // calling this again with the same id does not create a second channel.
            NotificationChannel notificationChannel = new NotificationChannel("msg","Status Notification",NotificationManager.IMPORTANCE_HIGH);
            //让该渠道的消息推送到手机原生桌面会变化的Badge图标上
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * The context argument is used here instead of the stored one. The smallIcon resource is
     * decoded again as the bitmap for the large icon.
     */
    public void showNotification(Context context,String title,String message,int smallIcon,PendingIntent pendingIntent){
        Notification notification = new NotificationCompat.Builder(context, "msg")
                .setContentTitle(title)//定义通知的标题
                .setContentText(message)//定义通知的内容
                .setWhen(System.currentTimeMillis())//设置通知被创建的时间
                .setSmallIcon(smallIcon)//必须设置，用于在下拉状态栏时显示
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIcon))//用于在下拉列表中显示，一般与最小的图标相同
                .setDefaults(Notification.DEFAULT_ALL)//使用默认的声音、振动和灯光
                .setContentIntent(pendingIntent)//设置点击通知时的响应事件
                .setAutoCancel(true)//将AutoCancel设为true后，当你点击通知栏的notification后，它会自动被取消消失
                .build();

        //固定使用id 1，新的通知会替换旧的通知
        notificationManager.notify(1, notification);
    }

    /**
     * Sends a POST of {"uuid": instance token} to the logout endpoint. The callback may be null,
     * and the response is passed through without parsing.
     */
    public void logout(final ResponseCallback callback) {
        // Send a request through POST and get json value from the provided URL.
        String url = "https://api.devices.example/api/v3/logout";

        //put the info into the JSONObject first
        JSONObject jsonObject = new JSONObject();
        try {
            // The token is read when the body is built; if it is null, org.json leaves out the
            // uuid key.
            jsonObject.put("uuid", getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String requestBody = jsonObject.toString();

        // Request a string response from the provided URL.
        StringRequest request= new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //Execute the original success callback, which offers us an opportunity to
                        //proceed following actions
                        if(callback != null)
                            callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Execute the original error callback, which offers us an opportunity to
                //proceed following actions
                if(callback != null)
                    callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                // The token is read when Volley builds the headers, so it is current at send time.
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                params.put("Content-Type", "application/json");
                return params;
            }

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

        // Add the request to the RequestQueue.
        requestQueue.add(request);
    }

    /**
     * Device ID and token go into the map from getHeaders() rather than into a body. callback must
     * not be null.
     */
    public void fetchNotificationCode(final String deviceId, final ResponseCallback callback) {
        // Request a string response from the provided URL.
        String url = "https://api.devices.example/api/v3/devices/notification/code";
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                params.put("Content-Type", "application/json");
                params.put("ID", deviceId);
                // getToken runs on each header build, so every attempt reads a fresh instance
                // token.
                params.put("uuid", getToken());
                return params;
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(request);
    }

    /**
     * Sends {"dis": false, "ID", "uuid", "code"} as JSON using the HTTP method the caller passes
     * as a Volley Request.Method constant, so the same body can go by POST, PUT or another verb.
     * The callback is called without a null check.
     */
    public void submitNotificationCode(final String deviceId, String code, final int method, final ResponseCallback callback){
        // Request a string response from the provided URL.
        String url = "https://api.devices.example/api/v3/devices/notification/code";
        //put the info into the JSONObject first
        JSONObject jsonObject = new JSONObject();
        try {
            // The dis field is always false in this body.
            jsonObject.put("dis", false);
            jsonObject.put("ID", deviceId);
            jsonObject.put("uuid", getToken());
            jsonObject.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String requestBody = jsonObject.toString();

        StringRequest request = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Authorization", AuthManager.getInstance(context).getIdToken());
                params.put("Content-Type", "application/json");
                return params;
            }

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

        // Add the request to the RequestQueue.
        requestQueue.add(request);
    }

    /**
     * The filter returns true for every request, so each pending request in this queue is
     * cancelled and logged. Volley does not call the listeners of a cancelled request.
     */
    public void cancelRequests() {
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                Log.d("NotificationManager", "RequestCancel: " + request);
                return true;
            }
        });
    }

    /**
     * Asks Firebase on every call and stores the result in token; the value can be null before
     * Firebase has generated one.
     */
    public String getToken() {
        token = FirebaseInstanceId.getInstance().getToken();
        return token;
    }
}
