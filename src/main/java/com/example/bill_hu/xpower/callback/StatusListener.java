package com.example.bill_hu.xpower.callback;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;

/**
 * Told every connection status of the MQTT client.
 */
public interface StatusListener {

    void onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus status);
}
