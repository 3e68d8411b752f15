// Stand-in for the AWS SDK's sign-up handler (com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler):
// a(user, confirmed, delivery) on success, a(Exception) on failure.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

public interface SignUpHandler {

    void a(CognitoUser user, boolean signUpConfirmationState, CognitoUserCodeDeliveryDetails codeDeliveryDetails);

    void a(Exception exception);
}
