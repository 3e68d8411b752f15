// Stand-in for the AWS SDK's sign-in continuation (com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation):
// a(details) gives the password, a() goes on with the sign-in.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface AuthenticationContinuation {

    void a(AuthenticationDetails authenticationDetails);

    void a();
}
