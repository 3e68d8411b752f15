// Stand-in for the AWS SDK's code-sending handler (com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler):
// a(delivery) once the code is sent, a(Exception) on failure.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

public interface VerificationHandler {

    void a(CognitoUserCodeDeliveryDetails codeDeliveryDetails);

    void a(Exception exception);
}
