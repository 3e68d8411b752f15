// Stand-in for the AWS SDK's service error (com.amazonaws.AmazonServiceException): an error the
// in-process sign-in stand-in reports, with its message for display.
package com.amazonaws;

public class AmazonServiceException extends AmazonClientException {

    public AmazonServiceException(String errorMessage) {
        super(errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
