// Stand-in for the AWS SDK's remembered device (com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice);
// the app only receives it, and the sign-in stand-in tracks no devices.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoDevice {

    CognitoDevice() {
    }
}
