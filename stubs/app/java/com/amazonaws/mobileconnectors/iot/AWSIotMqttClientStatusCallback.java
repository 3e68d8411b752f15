// Stand-in for the AWS SDK's MQTT connection status callback
// (com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback) and its status values.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttClientStatusCallback {

    enum AWSIotMqttClientStatus {
        Connecting,
        Connected,
        ConnectionLost
    }

    void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable);
}
