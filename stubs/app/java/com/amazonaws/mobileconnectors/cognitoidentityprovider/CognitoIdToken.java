// Stand-in for the AWS SDK's id token (CognitoIdToken of the user pool session): getJWTToken() is the token
// string, "stub." + the user name (UTF-8, Base64 URL-safe, no padding) + "." + a random UUID, from
// which the device cloud stand-in reads the user.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoIdToken {

    private final String token;

    CognitoIdToken(String token) {
        this.token = token;
    }

    public String getJWTToken() {
        return token;
    }
}
