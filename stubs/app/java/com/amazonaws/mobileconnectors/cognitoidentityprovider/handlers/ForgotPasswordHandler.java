// Stand-in for the AWS SDK's forgot-password handler (com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler):
// a(continuation) once the code is sent, a() when the password is changed, a(Exception) on failure.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;

public interface ForgotPasswordHandler {

    void a();

    void a(ForgotPasswordContinuation continuation);

    void a(Exception exception);
}
