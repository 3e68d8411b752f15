// Stand-in for the AWS SDK's client-side error (com.amazonaws.AmazonClientException), the base of
// the stand-in service errors.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message) {
        super(message);
    }
}
