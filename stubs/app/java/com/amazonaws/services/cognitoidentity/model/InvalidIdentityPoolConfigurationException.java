// Stand-in for the AWS SDK's identity pool error InvalidIdentityPoolConfigurationException
// (com.amazonaws.services.cognitoidentity.model); the app only names it.
package com.amazonaws.services.cognitoidentity.model;

import com.amazonaws.AmazonServiceException;

public class InvalidIdentityPoolConfigurationException extends AmazonServiceException {

    public InvalidIdentityPoolConfigurationException(String errorMessage) {
        super(errorMessage);
    }
}
