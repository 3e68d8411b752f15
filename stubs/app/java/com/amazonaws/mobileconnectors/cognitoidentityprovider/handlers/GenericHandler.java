// Stand-in for the AWS SDK's plain result handler (com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler):
// a() on success, a(Exception) on failure.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

public interface GenericHandler {

    void a();

    void a(Exception exception);
}
