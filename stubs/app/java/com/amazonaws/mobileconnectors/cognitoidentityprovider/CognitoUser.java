// Stand-in for the AWS SDK's user pool user (com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser):
// confirm sign-up, sign in, change and reset the password, resend the code and sign out against the
// in-process users of CognitoUserPool. Handlers are called back at once, on the calling thread.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

public class CognitoUser {

    private final String userId;

    CognitoUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return userId;
    }

    /**
     * Confirms the sign-up with the logged code.
     */
    public void confirmSignUpInBackground(String confirmationCode, boolean forcedAliasCreation, GenericHandler handler) {
        CognitoUserPool.Account account = CognitoUserPool.find(userId);
        if (account == null) {
            handler.onFailure(new UserNotFoundException("Username/client id combination not found."));
        } else if (account.confirmed) {
            handler.onFailure(new NotAuthorizedException("User cannot be confirmed. Current status is CONFIRMED"));
        } else if (!account.codeMatches(confirmationCode)) {
            handler.onFailure(new CodeMismatchException("Invalid verification code provided, please try again."));
        } else {
            account.confirmed = true;
            account.code = null;
            handler.onSuccess();
        }
    }

    /**
     * Asks the handler for the password and signs in with it. If the handler gives none, the
     * signed-in user gets a new session and anyone else a failure.
     */
    public void getSessionInBackground(final AuthenticationHandler handler) {
        // Unlike the SDK, which asks the handler for details only when no cached session is valid,
        // this stub always asks first; the flag records whether continueTask ran, and only when it
        // did not does the stub fall back on the signed-in user.
        final boolean[] continued = {false};
        handler.getAuthenticationDetails(new AuthenticationContinuation() {
            private String password;

            @Override
            public void setAuthenticationDetails(AuthenticationDetails authenticationDetails) {
                password = authenticationDetails.getPassword();
            }

            @Override
            public void continueTask() {
                continued[0] = true;
                signIn(password, handler);
            }
        }, userId);
        if (!continued[0]) {
            if (userId != null && userId.equals(CognitoUserPool.currentUser)) {
                handler.onSuccess(new CognitoUserSession(userId), null);
            } else {
                handler.onFailure(new NotAuthorizedException("User is not signed in."));
            }
        }
    }

    private void signIn(String password, AuthenticationHandler handler) {
        CognitoUserPool.Account account = CognitoUserPool.find(userId);
        if (account == null) {
            handler.onFailure(new UserNotFoundException("User does not exist."));
        } else if (!account.password.equals(password)) {
            handler.onFailure(new NotAuthorizedException("Incorrect username or password."));
        } else if (!account.confirmed) {
            handler.onFailure(new UserNotConfirmedException("User is not confirmed."));
        } else {
            CognitoUserPool.currentUser = userId;
            handler.onSuccess(new CognitoUserSession(userId), null);
        }
    }

    /**
     * Changes the password.
     */
    public void changePasswordInBackground(String oldPassword, String newPassword, GenericHandler handler) {
        // This stub checks only the stored old password; the SDK works from the user's cached
        // session and fails when that user has no valid session.
        CognitoUserPool.Account account = CognitoUserPool.find(userId);
        if (account == null) {
            handler.onFailure(new UserNotFoundException("User does not exist."));
        } else if (!account.password.equals(oldPassword)) {
            handler.onFailure(new NotAuthorizedException("Incorrect username or password."));
        } else {
            account.password = newPassword;
            handler.onSuccess();
        }
    }

    /**
     * Logs a reset code, then the continuation sets the new password given that code.
     */
    public void forgotPasswordInBackground(final ForgotPasswordHandler handler) {
        final CognitoUserPool.Account account = CognitoUserPool.find(userId);
        if (account == null) {
            handler.onFailure(new UserNotFoundException("Username/client id combination not found."));
            return;
        }
        account.sendCode(userId, "Password reset");
        handler.getResetCode(new ForgotPasswordContinuation() {
            private String password;
            private String code;

            @Override
            public void setPassword(String password) {
                this.password = password;
            }

            @Override
            public void setVerificationCode(String verificationCode) {
                code = verificationCode;
            }

            @Override
            public void continueTask() {
                if (!account.codeMatches(code)) {
                    handler.onFailure(new CodeMismatchException("Invalid verification code provided, please try again."));
                } else {
                    account.password = password;
                    account.code = null;
                    handler.onSuccess();
                }
            }
        });
    }

    /**
     * Logs a new sign-up confirmation code.
     */
    public void resendConfirmationCodeInBackground(VerificationHandler handler) {
        CognitoUserPool.Account account = CognitoUserPool.find(userId);
        if (account == null) {
            handler.onFailure(new UserNotFoundException("Username/client id combination not found."));
        } else if (account.confirmed) {
            handler.onFailure(new InvalidParameterException("User is already confirmed."));
        } else {
            account.sendCode(userId, "Sign-up confirmation");
            handler.onSuccess(new CognitoUserCodeDeliveryDetails());
        }
    }

    /**
     * Signs this user out.
     */
    public void signOut() {
        if (userId != null && userId.equals(CognitoUserPool.currentUser)) {
            CognitoUserPool.currentUser = null;
        }
    }
}
