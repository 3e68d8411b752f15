// Stand-in for the AWS SDK's sign-in continuation (com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation):
// setAuthenticationDetails(details) gives the password, continueTask() goes on with the sign-in.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface AuthenticationContinuation {

    void setAuthenticationDetails(AuthenticationDetails authenticationDetails);

    void continueTask();
}
