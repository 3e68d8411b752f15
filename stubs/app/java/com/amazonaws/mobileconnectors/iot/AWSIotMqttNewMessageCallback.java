// Stand-in for the AWS SDK's MQTT message callback (com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback):
// onMessageArrived(topic, payload) for each message published to a subscribed topic.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttNewMessageCallback {

    void onMessageArrived(String topic, byte[] data);
}
