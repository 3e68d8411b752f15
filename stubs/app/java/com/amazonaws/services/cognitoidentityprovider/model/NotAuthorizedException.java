// Stand-in for the AWS SDK's user pool error NotAuthorizedException
// (com.amazonaws.services.cognitoidentityprovider.model), reported by the in-process sign-in stand-in.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class NotAuthorizedException extends AmazonServiceException {

    public NotAuthorizedException(String errorMessage) {
        super(errorMessage);
    }
}
