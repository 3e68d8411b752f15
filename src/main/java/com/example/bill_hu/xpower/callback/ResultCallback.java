package com.example.bill_hu.xpower.callback;

/**
 * Outcome of joining a Wi-Fi network.
 */
public interface ResultCallback {

    void onSuccess(String message);

    void onFailure(String message);
}
