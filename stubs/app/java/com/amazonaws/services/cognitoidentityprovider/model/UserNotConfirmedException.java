// Stand-in for the AWS SDK's user pool error UserNotConfirmedException
// (com.amazonaws.services.cognitoidentityprovider.model), reported by the in-process sign-in stand-in.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class UserNotConfirmedException extends AmazonServiceException {

    public UserNotConfirmedException(String errorMessage) {
        super(errorMessage);
    }
}
