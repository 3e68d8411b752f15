// Stand-in for the AWS SDK's user pool error InvalidParameterException
// (com.amazonaws.services.cognitoidentityprovider.model), reported by the in-process sign-in stand-in.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class InvalidParameterException extends AmazonServiceException {

    public InvalidParameterException(String errorMessage) {
        super(errorMessage);
    }
}
