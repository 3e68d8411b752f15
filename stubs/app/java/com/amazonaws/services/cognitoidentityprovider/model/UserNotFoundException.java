// Stand-in for the AWS SDK's user pool error UserNotFoundException
// (com.amazonaws.services.cognitoidentityprovider.model), reported by the in-process sign-in stand-in.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class UserNotFoundException extends AmazonServiceException {

    public UserNotFoundException(String errorMessage) {
        super(errorMessage);
    }
}
