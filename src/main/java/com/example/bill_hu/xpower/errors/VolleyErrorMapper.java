package com.example.bill_hu.xpower.errors;

import android.util.Log;

import com.a.a.a_2;
import com.a.a.d;
import com.a.a.l;
import com.a.a.s;
import com.a.a.t;
import com.example.bill_hu.xpower.activity.MainActivity;
import com.example.bill_hu.xpower.cloud.SessionFetcher;

import org.json.JSONObject;

/**
 * Turns a t error into text for display. The result is null when no branch sets a message or when
 * parsing the body throws.
 */
public class VolleyErrorMapper {
    private static VolleyErrorMapper instance = new VolleyErrorMapper();


    private VolleyErrorMapper() {
    }

    public static VolleyErrorMapper getInstance() {
        return instance;
    }

    public String toErrorMessage(t volleyError) {
        String message = null;
        Log.d("Volley_Error",""+volleyError);
        Log.d("Volley_Error",""+volleyError.a);
        if (volleyError instanceof l) {
            message = "Network error, please retry.";
        } else if (volleyError instanceof s) {
            message = "Time out";
        } else if (volleyError instanceof d) {
            try {
                // Decodes the bytes in a.b as UTF-8 JSON. A body that is not JSON is logged, and
                // the message keeps whatever was set before.
                JSONObject object = new JSONObject(new String(volleyError.a.b, "UTF-8"));
                if(object.has("errorMessage")){
                    JSONObject responseObject = new JSONObject(new String(volleyError.a.b, "UTF-8"));

                    message = String.valueOf(responseObject.getString("errorMessage"));
                } else
                message = String.valueOf(new JSONObject(new String(volleyError.a.b, "UTF-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (volleyError instanceof a_2) {
            // For an a_2, a session fetch starts through MainActivity's instance before the body
            // is read. The fetch runs even if parsing then fails.
            SessionFetcher.getInstance(MainActivity.getInstance()).fetchSession(null);
            try {
                JSONObject responseObject = new JSONObject(new String(volleyError.a.b, "UTF-8"));
                message = String.valueOf(responseObject.getString("message"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                message = String.valueOf(new JSONObject(new String(volleyError.a.b, "UTF-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return message;
    }
}
