/*
 * Turns an exception from the AWS SDK or elsewhere into one line of display text, through a single
 * shared instance. The first matching instanceof branch wins. Known Cognito errors and any other
 * AmazonServiceException give the service's error message, and SecurityException gives its own
 * message. AmazonClientException gives the last colon-separated part of its cause. Anything else
 * gives the exception's class name.
 */
package com.example.bill_hu.xpower.errors;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.cognitoidentity.model.InvalidIdentityPoolConfigurationException;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.ResourceNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

public class AwsErrorMapper {
  private static AwsErrorMapper instance = new AwsErrorMapper();

  private AwsErrorMapper() {}

  public static AwsErrorMapper getInstance() {
    return instance;
  }

  public String toErrorMessage(Exception e) {
    // Every branch below reassigns this starting value.
    String message = "";
    // Logs the exception under the AWS_Error tag on every call, before mapping.
    Log.d("AWS_Error", "" + e);
    if (e instanceof UserNotFoundException) {
      message = ((UserNotFoundException) e).getErrorMessage();
    } else if (e instanceof UsernameExistsException) {
      message = ((UsernameExistsException) e).getErrorMessage();
    } else if (e instanceof InvalidParameterException) {
      message = ((InvalidParameterException) e).getErrorMessage();
    } else if (e instanceof NotAuthorizedException) {
      message = ((NotAuthorizedException) e).getErrorMessage();
    } else if (e instanceof LimitExceededException) {
      message = ((LimitExceededException) e).getErrorMessage();
    } else if (e instanceof CodeMismatchException) {
      message = ((CodeMismatchException) e).getErrorMessage();
    } else if (e instanceof UserNotConfirmedException) {
      message = ((UserNotConfirmedException) e).getErrorMessage();
    } else if (e instanceof ResourceNotFoundException) {
      message = ((ResourceNotFoundException) e).getErrorMessage();
    } else if (e instanceof AmazonServiceException){
      message = ((AmazonServiceException) e).getErrorMessage();
    } else if(e instanceof InvalidIdentityPoolConfigurationException){
      message = ((InvalidIdentityPoolConfigurationException) e).getErrorMessage();
    } else if(e instanceof SecurityException){
      message = e.getMessage();
    } else if(e instanceof AmazonClientException){
      // Keeps the text after the last colon of the cause (or of the error itself without one), e.g.
      // "java.net.UnknownHostException: Unable to resolve host" gives " Unable to resolve host"
      // with its leading space.
      String[] messages = (e.getCause() != null ? e.getCause() : e).toString().split(":");
      message = messages[messages.length - 1];
      // A host lookup failure, found by this text in the last part, becomes a fixed retry message.
      if(messages[messages.length-1].indexOf("No address associated with hostname")>-1){
        message = "Network error, please retry";
      }
    } else{
      // Fallback for any other exception: the fully qualified class name, e.g.
      // "java.lang.IllegalStateException".
      message = e.getClass().getName();
    }
    return message;
  }


}
