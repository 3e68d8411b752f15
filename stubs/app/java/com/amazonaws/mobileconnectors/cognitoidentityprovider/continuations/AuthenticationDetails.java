// Stand-in for the AWS SDK's sign-in details (com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails):
// the user name and password handed to the sign-in continuation.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import java.util.Map;

public class AuthenticationDetails {

    private final String password;

    public AuthenticationDetails(String userId, String password, Map<String, String> validationData) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
