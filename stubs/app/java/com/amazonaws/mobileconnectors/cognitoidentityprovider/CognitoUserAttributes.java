// Stand-in for the AWS SDK's user attributes
// (com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes), given at sign-up.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.HashMap;
import java.util.Map;

public class CognitoUserAttributes {

    final Map<String, String> attributes = new HashMap<>();

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
