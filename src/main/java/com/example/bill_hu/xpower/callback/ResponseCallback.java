package com.example.bill_hu.xpower.callback;

import com.a.a.t;

/**
 * Outcome of an HTTP request: the response body, or the request queue's error.
 */
public interface ResponseCallback {

    void onSuccess(String response);

    void onError(t error);
}
