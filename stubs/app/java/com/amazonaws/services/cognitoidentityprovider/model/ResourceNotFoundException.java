// Stand-in for the AWS SDK's user pool error ResourceNotFoundException
// (com.amazonaws.services.cognitoidentityprovider.model), reported by the in-process sign-in stand-in.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class ResourceNotFoundException extends AmazonServiceException {

    public ResourceNotFoundException(String errorMessage) {
        super(errorMessage);
    }
}
