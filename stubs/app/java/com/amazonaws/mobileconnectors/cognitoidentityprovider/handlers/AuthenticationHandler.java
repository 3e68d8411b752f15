// Stand-in for the AWS SDK's sign-in handler (com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler):
// a(session, device) on success, a(continuation, user) to ask for the password, a(Exception) on failure.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;

public interface AuthenticationHandler {

    void a(CognitoUserSession userSession, CognitoDevice newDevice);

    void a(AuthenticationContinuation authenticationContinuation, String userId);

    void a(MultiFactorAuthenticationContinuation continuation);

    void a(ChallengeContinuation continuation);

    void a(Exception exception);
}
