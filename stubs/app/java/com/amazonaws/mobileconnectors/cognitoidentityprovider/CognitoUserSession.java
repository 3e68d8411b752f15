// Stand-in for the AWS SDK's user pool session
// (com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession): getIdToken() is its id token.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class CognitoUserSession {

    private final CognitoIdToken idToken;

    CognitoUserSession(String userId) {
        // Unlike the SDK's signed JWT, this token only encodes the user name.
        idToken = new CognitoIdToken("stub."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(userId.getBytes(StandardCharsets.UTF_8))
                + "." + UUID.randomUUID());
    }

    public CognitoIdToken getIdToken() {
        return idToken;
    }
}
