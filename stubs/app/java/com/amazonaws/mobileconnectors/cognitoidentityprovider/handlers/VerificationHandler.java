// Stand-in for the AWS SDK's code-sending handler (com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler):
// onSuccess(delivery) once the code is sent, onFailure(Exception) on failure.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

public interface VerificationHandler {

    void onSuccess(CognitoUserCodeDeliveryDetails codeDeliveryDetails);

    void onFailure(Exception exception);
}
