// Stand-in for the AWS SDK's user pool (com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool):
// an in-process sign-in service. Users live in memory, shared by every pool in the process; codes that
// the service would e-mail are written to the log instead (tag "CognitoStandIn", "... code for <user>: <code>").
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CognitoUserPool {

    /**
     * One user of the pool.
     */
    static class Account {
        String password;
        boolean confirmed;
        String code;

        Account(String password) {
            this.password = password;
        }

        /**
         * Makes a new 6-digit code and "sends" it, i.e. logs it.
         */
        void sendCode(String userId, String purpose) {
            code = String.format("%06d", RANDOM.nextInt(1000000));
            Log.i("CognitoStandIn", purpose + " code for " + userId + ": " + code);
        }

        boolean codeMatches(String given) {
            return code != null && code.equals(given);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, Account> USERS = new ConcurrentHashMap<>();

    /**
     * The user who signed in last, until that user signs out.
     */
    static volatile String currentUser;

    static Account find(String userId) {
        return userId == null ? null : USERS.get(userId);
    }

    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret, Regions region) {
    }

    /**
     * Signs up a new, unconfirmed user and logs the confirmation code.
     */
    public void signUpInBackground(String userId, String password, CognitoUserAttributes userAttributes,
                  Map<String, String> validationData, SignUpHandler handler) {
        Account account = new Account(password);
        if (USERS.putIfAbsent(userId, account) != null) {
            handler.onFailure(new UsernameExistsException("User already exists"));
            return;
        }
        account.sendCode(userId, "Sign-up confirmation");
        handler.onSuccess(new CognitoUser(userId), false, new CognitoUserCodeDeliveryDetails());
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(userId);
    }

    /**
     * The user who signed in last (a user with no name when nobody is signed in).
     */
    public CognitoUser getCurrentUser() {
        return new CognitoUser(currentUser);
    }
}
