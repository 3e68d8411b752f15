package com.example.bill_hu.xpower.callback;

/**
 * Told whenever the phone's network connection comes or goes.
 */
public interface NetworkStatusListener {

    void onStatusChanged(boolean connected);
}
