// Stand-in for the AWS SDK's multi-factor continuation (com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation);
// the sign-in stand-in asks for no second factor, so it is never handed out.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface MultiFactorAuthenticationContinuation {
}
