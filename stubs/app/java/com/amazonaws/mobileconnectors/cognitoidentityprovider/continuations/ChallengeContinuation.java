// Stand-in for the AWS SDK's challenge continuation (com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation);
// the sign-in stand-in sets no challenges, so it is never handed out.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface ChallengeContinuation {
}
