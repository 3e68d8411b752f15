// Stand-in for the AWS SDK's code delivery details
// (com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails); the app
// only receives it. The sign-in stand-in "delivers" codes to the log.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoUserCodeDeliveryDetails {

    CognitoUserCodeDeliveryDetails() {
    }
}
