// Stand-in for the AWS SDK's id token (cognitoidentityprovider.tokens.CognitoIdToken): getJWTToken() is the token
// string, "stub." + the user name (UTF-8, Base64 URL-safe, no padding) + "." + a random UUID, from
// which the device cloud stand-in reads the user.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens;

public class CognitoIdToken {

    private final String token;

    public CognitoIdToken(String token) {
        this.token = token;
    }

    public String getJWTToken() {
        return token;
    }
}
