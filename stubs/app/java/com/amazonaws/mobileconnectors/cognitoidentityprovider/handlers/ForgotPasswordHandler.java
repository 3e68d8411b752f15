// Stand-in for the AWS SDK's forgot-password handler (com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler):
// getResetCode(continuation) once the code is sent, onSuccess() when the password is changed, onFailure(Exception) on failure.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;

public interface ForgotPasswordHandler {

    void onSuccess();

    void getResetCode(ForgotPasswordContinuation continuation);

    void onFailure(Exception exception);
}
