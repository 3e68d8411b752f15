// Stand-in for the AWS SDK's forgot-password continuation (com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation):
// setPassword(new password), setVerificationCode(code from the log), then continueTask() sets the password.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface ForgotPasswordContinuation {

    void setPassword(String password);

    void setVerificationCode(String verificationCode);

    void continueTask();
}
