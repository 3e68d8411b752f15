// Stand-in for the AWS SDK's plain result handler (com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler):
// onSuccess() on success, onFailure(Exception) on failure.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

public interface GenericHandler {

    void onSuccess();

    void onFailure(Exception exception);
}
