package com.example.bill_hu.xpower.errors;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.example.bill_hu.xpower.activity.MainActivity;
import com.example.bill_hu.xpower.cloud.SessionFetcher;

import org.json.JSONObject;

/**
 * Turns a VolleyError into text for display. The result is null when no branch sets a message or
 * when parsing the body throws.
 */
public class VolleyErrorMapper {
    private static VolleyErrorMapper instance = new VolleyErrorMapper();


    private VolleyErrorMapper() {
    }

    public static VolleyErrorMapper getInstance() {
        return instance;
    }

    public String toErrorMessage(VolleyError volleyError) {
        String message = null;
        Log.d("Volley_Error",""+volleyError);
        Log.d("Volley_Error",""+volleyError.networkResponse);
        if (volleyError instanceof NetworkError) {
            message = "Network error, please retry.";
        } else if (volleyError instanceof TimeoutError) {
            message = "Time out";
        } else if (volleyError instanceof ServerError) {
            try {
                // Decodes the response body as UTF-8 JSON. A body that is not JSON is logged, and
                // the message keeps whatever was set before.
                JSONObject object = new JSONObject(new String(volleyError.networkResponse.data, "UTF-8"));
                if(object.has("errorMessage")){
                    message = object.getString("errorMessage");
                } else
                message = String.valueOf(new JSONObject(new String(volleyError.networkResponse.data, "UTF-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (volleyError instanceof AuthFailureError) {
            // For an AuthFailureError, a session fetch starts through MainActivity's instance before
            // the body is read. The fetch runs even if parsing then fails.
            SessionFetcher.getInstance(MainActivity.getInstance()).fetchSession(null);
            try {
                JSONObject responseObject = new JSONObject(new String(volleyError.networkResponse.data, "UTF-8"));
                message = responseObject.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                message = String.valueOf(new JSONObject(new String(volleyError.networkResponse.data, "UTF-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return message;
    }
}
