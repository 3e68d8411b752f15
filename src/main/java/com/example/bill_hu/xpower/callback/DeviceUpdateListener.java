package com.example.bill_hu.xpower.callback;

import java.util.Map;

/**
 * Told the reported properties that a device's shadow update carried.
 */
public interface DeviceUpdateListener {

    void onDeviceUpdate(String dsn, Map<String, String> changedProperties);
}
