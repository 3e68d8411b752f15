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

    public String a() {
        return userId;
    }

    public String getUsername() {
        return userId;
    }

    /**
     * Confirms the sign-up with the logged code.
     */
    public void a(String confirmationCode, boolean forcedAliasCreation, GenericHandler handler) {
        CognitoUserPool.Account account = CognitoUserPool.find(userId);
        if (account == null) {
            handler.a(new UserNotFoundException("Username/client id combination not found."));
        } else if (account.confirmed) {
            handler.a(new NotAuthorizedException("User cannot be confirmed. Current status is CONFIRMED"));
        } else if (!account.codeMatches(confirmationCode)) {
            handler.a(new CodeMismatchException("Invalid verification code provided, please try again."));
        } else {
            account.confirmed = true;
            account.code = null;
            handler.a();
        }
    }

    /**
     * Asks the handler for the password and signs in with it. If the handler gives none, the
     * signed-in user gets a new session and anyone else a failure.
     */
    public void a(final AuthenticationHandler handler) {
        final boolean[] continued = {false};
        handler.a(new AuthenticationContinuation() {
            private String password;

            @Override
            public void a(AuthenticationDetails authenticationDetails) {
                password = authenticationDetails.getPassword();
            }

            @Override
            public void a() {
                continued[0] = true;
                signIn(password, handler);
            }
        }, userId);
        if (!continued[0]) {
            if (userId != null && userId.equals(CognitoUserPool.currentUser)) {
                handler.a(new CognitoUserSession(userId), (CognitoDevice) null);
            } else {
                handler.a(new NotAuthorizedException("User is not signed in."));
            }
        }
    }

    private void signIn(String password, AuthenticationHandler handler) {
        CognitoUserPool.Account account = CognitoUserPool.find(userId);
        if (account == null) {
            handler.a(new UserNotFoundException("User does not exist."));
        } else if (!account.password.equals(password)) {
            handler.a(new NotAuthorizedException("Incorrect username or password."));
        } else if (!account.confirmed) {
            handler.a(new UserNotConfirmedException("User is not confirmed."));
        } else {
            CognitoUserPool.currentUser = userId;
            handler.a(new CognitoUserSession(userId), (CognitoDevice) null);
        }
    }

    /**
     * Changes the password.
     */
    public void a(String oldPassword, String newPassword, GenericHandler handler) {
        CognitoUserPool.Account account = CognitoUserPool.find(userId);
        if (account == null) {
            handler.a(new UserNotFoundException("User does not exist."));
        } else if (!account.password.equals(oldPassword)) {
            handler.a(new NotAuthorizedException("Incorrect username or password."));
        } else {
            account.password = newPassword;
            handler.a();
        }
    }

    /**
     * Logs a reset code, then the continuation sets the new password given that code.
     */
    public void a(final ForgotPasswordHandler handler) {
        final CognitoUserPool.Account account = CognitoUserPool.find(userId);
        if (account == null) {
            handler.a(new UserNotFoundException("Username/client id combination not found."));
            return;
        }
        account.sendCode(userId, "Password reset");
        handler.a(new ForgotPasswordContinuation() {
            private String password;
            private String code;

            @Override
            public void a(String password) {
                this.password = password;
            }

            @Override
            public void b(String verificationCode) {
                code = verificationCode;
            }

            @Override
            public void continueTask() {
                if (!account.codeMatches(code)) {
                    handler.a(new CodeMismatchException("Invalid verification code provided, please try again."));
                } else {
                    account.password = password;
                    account.code = null;
                    handler.a();
                }
            }
        });
    }

    /**
     * Logs a new sign-up confirmation code.
     */
    public void a(VerificationHandler handler) {
        CognitoUserPool.Account account = CognitoUserPool.find(userId);
        if (account == null) {
            handler.a(new UserNotFoundException("Username/client id combination not found."));
        } else if (account.confirmed) {
            handler.a(new InvalidParameterException("User is already confirmed."));
        } else {
            account.sendCode(userId, "Sign-up confirmation");
            handler.a(new CognitoUserCodeDeliveryDetails());
        }
    }

    /**
     * Signs this user out.
     */
    public void c() {
        if (userId != null && userId.equals(CognitoUserPool.currentUser)) {
            CognitoUserPool.currentUser = null;
        }
    }
}
