package com.example.bill_hu.xpower.callback;

import com.android.volley.VolleyError;

/**
 * Outcome of an HTTP request: the response body, or the request queue's error.
 */
public interface ResponseCallback {

    void onSuccess(String response);

    void onError(VolleyError error);
}
