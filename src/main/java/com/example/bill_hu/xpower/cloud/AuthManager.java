/*
 * Wraps an Amazon Cognito user pool for sign-up, confirmation, sign-in, password change and reset,
 * and code resend, and passes each outcome to the caller's callback. One shared instance is built
 * on the first getInstance call and keeps the context given then. A successful sign-in builds a
 * CognitoCachingCredentialsProvider on a worker thread and links it to the user pool ID token. It
 * keeps that token and the identity ID in memory for IotMqttClient and SessionFetcher to read, and
 * signOut clears them along with the stored credentials. Sign-in posts its result back through the
 * context cast to Activity, so that context must be an Activity.
 */
package com.example.bill_hu.xpower.cloud;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.example.bill_hu.xpower.callback.AuthCallback;
import com.example.bill_hu.xpower.callback.ForgotPasswordCallback;
import com.example.bill_hu.xpower.utility.CredentialStore;

import java.util.HashMap;
import java.util.Map;

public class AuthManager {

    /**
     * Created lazily by getInstance; later calls ignore their context argument and return this
     * same object.
     */
    private static AuthManager instance;

    /**
     * Kept from the first getInstance call and used to build credentials providers, to reach
     * CredentialStore and, cast to Activity, to post results to the UI thread.
     */
    Context context;

    private CognitoUserPool userPool;
    /**
     * Null until signIn succeeds or SessionFetcher installs a refreshed one through
     * setCredentialsProvider; IotMqttClient.connect hands whatever is here to the MQTT manager.
     */
    private CognitoCachingCredentialsProvider credentialsProvider;

    /**
     * Set by signIn and replaced by each SessionFetcher refresh; IotMqttClient sends it as the
     * Authorization header, so it is null there before sign-in and after signOut.
     */
    private String idToken;
    /**
     * Written only by signIn, so a session refresh through SessionFetcher leaves it as it was.
     */
    private String identityId;

    private AuthManager(Context context) {

        this.context = context;
        // The pool is created once here, and every user lookup in the methods below goes through
        // it.
        userPool = new CognitoUserPool(context,
                "YOUR_USER_POOL_ID",
                "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET",
                AwsRegionConfig.REGION);
    }

    /**
     * synchronized so two threads that call this at the same moment can't each build an instance.
     */
    public static synchronized AuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthManager(context);
        }
        return instance;
    }

    /**
     * The username is also sent as the email attribute. The callback gets "success" whether or not
     * the account still needs a confirmation code, because signUpConfirmationState is ignored;
     * confirmSignUp and resendCode are the follow-up steps.
     */
    public void signUp(final String username, final String password, final AuthCallback callback) {

        CognitoUserAttributes userAttributes = new CognitoUserAttributes();
        userAttributes.addAttribute("email", username);

        // Create a SignUpHandler
        SignUpHandler signupCallback = new SignUpHandler() {
            @Override
            public void onSuccess(CognitoUser user, boolean signUpConfirmationState,
                          CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
                callback.onSuccess("success");
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onError(exception);
            }
        };

        // Sign up the user
        userPool.signUpInBackground(username, password, userAttributes, null, signupCallback);
    }

    /**
     * Completes a sign-up with the code sent to the user; the false argument turns off forced
     * alias creation.
     */
    public void confirmSignUp(String username, String confirmationCode, final AuthCallback callback) {

        GenericHandler confirmationHandler = new GenericHandler() {

            @Override
            public void onSuccess() {
                callback.onSuccess("success");
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onError(exception);
            }
        };

        userPool.getUser(username).confirmSignUpInBackground(confirmationCode, false, confirmationHandler);
    }

    /**
     * Asks the pool for a session for username. The SDK requests credentials through
     * getAuthenticationDetails, which feeds back the username and password captured here, and then
     * calls onSuccess or onFailure.
     */
    public void signIn(final String username, final String password, final AuthCallback callback) {

        AuthenticationHandler handler = new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {

                // Reading the identity ID can block on a network request, so this part runs on its
                // own thread and posts the result back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        credentialsProvider = new CognitoCachingCredentialsProvider(context,
                                "YOUR_IDENTITY_POOL_ID", // Identity Pool ID
                                AwsRegionConfig.REGION
                        );

                        try {
                            Map<String, String> logins = new HashMap<>();
                            // The key names the user pool as a login provider, built from the
                            // region name and the pool ID, and the value is the session's ID token
                            // as a JWT string.
                            logins.put("cognito-idp." + AwsRegionConfig.REGION.getName() + ".amazonaws.com/YOUR_USER_POOL_ID", userSession.getIdToken().getJWTToken());
                            credentialsProvider.setLogins(logins);

                            Log.d("AwsCognito", logins.keySet() + "");
                            Log.d("AwsCognito", credentialsProvider.getIdentityId());
                            Log.d("AwsCognito", "id token received");
                            // Read after setLogins, so the identity ID belongs to the signed-in
                            // user rather than an unauthenticated identity.
                            identityId = credentialsProvider.getIdentityId();
                            idToken = userSession.getIdToken().getJWTToken();

                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess("success");
                                }
                            });
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                            // Any failure while linking the token undoes the whole sign-in,
                            // including stored credentials, before the error reaches the caller.
                            signOut();

                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(ex);
                                }
                            });
                        }
                    }
                }).start();
            }

            // Called by the SDK when the pool has no usable cached session; continueTask resumes
            // the sign-in with these details.
            @Override
            public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
                // The API needs user sign-in credentials to continue
                AuthenticationDetails authenticationDetails = new AuthenticationDetails(username, password, null);
                // Pass the user sign-in credentials to the continuation

                authenticationContinuation.setAuthenticationDetails(authenticationDetails);

                // Allow the sign-in to continue
                authenticationContinuation.continueTask();
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {

            }

            @Override
            public void authenticationChallenge(ChallengeContinuation challengeContinuation) {

            }

            @Override
            public void onFailure(final Exception exception) {
                callback.onError(exception);
            }
        };

        userPool.getUser(username).getSessionInBackground(handler);
    }

    /**
     * Sends the old and new password for the named user; as in the other methods, the handler only
     * maps the outcome to "success" or the exception.
     */
    public void changePassword(String username, String oldPassword, String newPassword, final AuthCallback callback) {

        GenericHandler handler = new GenericHandler() {
            @Override
            public void onSuccess() {
                callback.onSuccess("success");
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onError(exception);
            }
        };
        userPool.getUser(username).changePasswordInBackground(oldPassword, newPassword, handler);
    }

    /**
     * The continuation passed to callback.onContinuation is how the caller supplies the reset code
     * and new password; onSuccess fires only after that continuation is resumed and the reset goes
     * through.
     */
    public void forgotPassword(String username, final ForgotPasswordCallback callback) {

        ForgotPasswordHandler handler = new ForgotPasswordHandler() {
            @Override
            public void onSuccess() {
                callback.onSuccess("success");
            }

            @Override
            public void getResetCode(ForgotPasswordContinuation forgotPasswordContinuation) {
                callback.onContinuation(forgotPasswordContinuation);
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onError(exception);
            }
        };
        userPool.getUser(username).forgotPasswordInBackground(handler);
    }

    /**
     * Sends the sign-up confirmation code again to the named user; the delivery details are
     * dropped and only "success" is reported.
     */
    public void resendCode(String username, final AuthCallback callback) {
        VerificationHandler handler = new VerificationHandler() {
            @Override
            public void onSuccess(CognitoUserCodeDeliveryDetails codeDeliveryDetails) {
                callback.onSuccess("success");
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onError(exception);
            }
        };
        userPool.getUser(username).resendConfirmationCodeInBackground(handler);
    }

    /**
     * Null before the first sign-in; SessionFetcher swaps in a new object on each refresh, so
     * callers should not hold on to an old one.
     */
    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public void setCredentialsProvider(CognitoCachingCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * The cached sign-in and the stored and in-memory tokens are cleared first, so they are gone
     * even if a later step throws, and the next Login screen stays on its form.
     * The null check on credentialsProvider lets this run before any sign-in.
     */
    public void signOut() {

        CredentialStore.getInstance(context).setEmail(null);
        CredentialStore.getInstance(context).setPassword(null);
        CredentialStore.getInstance(context).setToken(null);
        CredentialStore.getInstance(context).setIdentityId(null);
        this.idToken = null;
        this.identityId = null;
        if(userPool != null) {
            // The pool's current user is the last one it remembers as signed in; signing it out
            // drops that user's cached tokens.
            userPool.getCurrentUser().signOut();
        }
        if(credentialsProvider != null) {
            // clear also removes the cached identity ID from the provider's store, not only the
            // credentials.
            credentialsProvider.clear();
            credentialsProvider.clearCredentials();
        }
    }

    /**
     * SessionFetcher refreshes the session through this user, so it only works after a sign-in the
     * pool still remembers.
     */
    public CognitoUser getCurrentUser() {

        return userPool.getCurrentUser();
    }

    /**
     * Null until signIn or a SessionFetcher refresh sets it, and again after signOut.
     */
    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public String getIdentityId() {
        return identityId;
    }
}
