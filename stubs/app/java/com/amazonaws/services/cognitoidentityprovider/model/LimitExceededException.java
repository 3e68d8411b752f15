// Stand-in for the AWS SDK's user pool error LimitExceededException
// (com.amazonaws.services.cognitoidentityprovider.model), reported by the in-process sign-in stand-in.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class LimitExceededException extends AmazonServiceException {

    public LimitExceededException(String errorMessage) {
        super(errorMessage);
    }
}
