package com.example.bill_hu.xpower.callback;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;

/**
 * Steps of the forgot-password flow: the code was sent (continue with it), the password was
 * changed, or an error.
 */
public interface ForgotPasswordCallback {

    void onSuccess(String message);

    void onContinuation(ForgotPasswordContinuation continuation);

    void onError(Exception error);
}
