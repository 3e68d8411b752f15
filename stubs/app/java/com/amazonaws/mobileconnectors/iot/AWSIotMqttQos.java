// Stand-in for the AWS SDK's MQTT quality-of-service levels (com.amazonaws.mobileconnectors.iot.AWSIotMqttQos):
// the one level the app names.
package com.amazonaws.mobileconnectors.iot;

public enum AWSIotMqttQos {
    QOS1
}
