package com.example.bill_hu.xpower.callback;

/**
 * Outcome of a user pool call (sign up, confirm, sign in, resend code, change password, session).
 */
public interface AuthCallback {

    void onSuccess(String message);

    void onError(Exception error);
}
