// Stand-in for the AWS SDK's sign-up handler (com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler):
// onSuccess(user, confirmed, delivery) on success, onFailure(Exception) on failure.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

public interface SignUpHandler {

    void onSuccess(CognitoUser user, boolean signUpConfirmationState, CognitoUserCodeDeliveryDetails codeDeliveryDetails);

    void onFailure(Exception exception);
}
