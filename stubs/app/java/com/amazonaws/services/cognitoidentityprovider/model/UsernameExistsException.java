// Stand-in for the AWS SDK's user pool error UsernameExistsException
// (com.amazonaws.services.cognitoidentityprovider.model), reported by the in-process sign-in stand-in.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class UsernameExistsException extends AmazonServiceException {

    public UsernameExistsException(String errorMessage) {
        super(errorMessage);
    }
}
