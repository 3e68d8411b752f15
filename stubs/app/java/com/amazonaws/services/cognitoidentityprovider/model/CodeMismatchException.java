// Stand-in for the AWS SDK's user pool error CodeMismatchException
// (com.amazonaws.services.cognitoidentityprovider.model), reported by the in-process sign-in stand-in.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class CodeMismatchException extends AmazonServiceException {

    public CodeMismatchException(String errorMessage) {
        super(errorMessage);
    }
}
