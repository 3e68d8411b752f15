// Stand-in for the AWS SDK's IoT MQTT client (com.amazonaws.mobileconnectors.iot.AWSIotMqttManager)
// talking to the device-shadow service: an in-process broker. The device cloud stand-in publishes a
// shadow update with deliver(topic, payload), which reaches every connected manager subscribed to
// exactly that topic, on the publisher's thread.
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class AWSIotMqttManager {

    private static final Set<AWSIotMqttManager> CONNECTED = new CopyOnWriteArraySet<>();

    private final Map<String, AWSIotMqttNewMessageCallback> subscriptions = new ConcurrentHashMap<>();

    public AWSIotMqttManager(String clientId, String endpoint) {
    }

    /**
     * Auto reconnect: the in-process connection is never lost, so this has no effect.
     */
    public void setAutoReconnect(boolean autoReconnect) {
    }

    /**
     * Keep-alive seconds: no effect in process.
     */
    public void setKeepAlive(int keepAlive) {
    }

    /**
     * Reconnect back-off seconds: no effect in process.
     */
    public void setReconnectRetryLimits(int minTimeout, int maxTimeout) {
    }

    /**
     * Connects; the callback hears Connecting then Connected, on a background thread.
     */
    public void connect(CognitoCachingCredentialsProvider credentialsProvider, final AWSIotMqttClientStatusCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting, null);
                CONNECTED.add(AWSIotMqttManager.this);
                callback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected, null);
            }
        }).start();
    }

    /**
     * Subscribes the callback to the topic (one callback per topic).
     */
    public void subscribeToTopic(String topic, AWSIotMqttQos qos, AWSIotMqttNewMessageCallback callback) {
        subscriptions.put(topic, callback);
    }

    /**
     * Unsubscribes from the topic.
     */
    public void unsubscribeTopic(String topic) {
        subscriptions.remove(topic);
    }

    /**
     * Disconnects and drops the subscriptions.
     */
    public void disconnect() {
        CONNECTED.remove(this);
        subscriptions.clear();
    }

    /**
     * Publishes the payload to the topic: every connected manager subscribed to it gets it now.
     */
    public static void deliver(String topic, String payload) {
        for (AWSIotMqttManager manager : CONNECTED) {
            AWSIotMqttNewMessageCallback callback = manager.subscriptions.get(topic);
            if (callback != null) {
                callback.onMessageArrived(topic, payload.getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
