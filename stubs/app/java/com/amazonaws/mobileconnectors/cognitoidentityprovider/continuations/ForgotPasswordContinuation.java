// Stand-in for the AWS SDK's forgot-password continuation (com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation):
// a(new password), b(code from the log), then continueTask() sets the password.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface ForgotPasswordContinuation {

    void a(String password);

    void b(String verificationCode);

    void continueTask();
}
