/*
 * Refreshes the current Cognito user's session and builds a new identity credentials provider from
 * it, then installs that provider and the new ID token in AuthManager. It works only from a
 * session the user pool can restore or renew, since getAuthenticationDetails supplies no
 * credentials. IotMqttClient calls fetchSession with a null callback every 20 minutes, which is
 * why each use of the callback is checked for null. The context from the first getInstance call is
 * used for the provider and, cast to Activity, for posting results to the UI thread.
 */
package com.example.bill_hu.xpower.cloud;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.example.bill_hu.xpower.callback.AuthCallback;

import java.util.HashMap;
import java.util.Map;

public class SessionFetcher {

    /**
     * Created lazily by getInstance; later calls ignore their context argument.
     */
    private static SessionFetcher instance;

    private Context context;

    private SessionFetcher(Context context) {
        this.context = context;
    }

    public static synchronized SessionFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new SessionFetcher(context);
        }
        return instance;
    }

    /**
     * callback may be null; then the outcome only shows in the log.
     */
    public void fetchSession(final AuthCallback callback) {

        AuthenticationHandler handler = new AuthenticationHandler() {
            @Override
            public void onSuccess(final CognitoUserSession cognitoUserSession, CognitoDevice cognitoDevice) {
                Log.d("AwsGetAuthSession", "session received");

                // Building the provider and linking the token run on their own thread, and the
                // outcome is posted back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A new provider is built for each refresh and handed to AuthManager only
                        // after setLogins, so AuthManager never holds one of these without the
                        // user pool login.
                        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context,
                                "YOUR_IDENTITY_POOL_ID", // Identity Pool ID
                                AwsRegionConfig.REGION
                        );

                        try {
                            Map<String, String> logins = new HashMap<>();
                            // The key names the user pool as a login provider, built from the
                            // region name and pool ID, exactly as in AuthManager.signIn.
                            logins.put("cognito-idp." + AwsRegionConfig.REGION.getName() + ".amazonaws.com/YOUR_USER_POOL_ID", cognitoUserSession.getIdToken().getJWTToken());
                            credentialsProvider.setLogins(logins);

                            AuthManager.getInstance(context).setCredentialsProvider(credentialsProvider);

                            Log.d("AwsGetAuthSession", "credentials provider updated");
                            // Only the ID token is replaced here; AuthManager's identity ID keeps
                            // the value that signIn set.
                            AuthManager.getInstance(context).setIdToken(cognitoUserSession.getIdToken().getJWTToken());

                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(callback != null) {
                                        callback.onSuccess("success");
                                    }
                                }
                            });

                        } catch (final Exception ex) {
                            // If the failure came before setCredentialsProvider, AuthManager keeps
                            // its previous provider and token.
                            ex.printStackTrace();

                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(callback != null) {
                                        callback.onError(ex);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {

            }

            @Override
            public void authenticationChallenge(ChallengeContinuation challengeContinuation) {

            }

            @Override
            public void onFailure(final Exception e) {

                Log.d("AwsGetAuthSession",e+"");
                if(callback != null) {
                    callback.onError(e);
                }
            }
        };

        // Works on the last user the pool remembers as signed in, so a prior AuthManager.signIn is
        // needed for a session to exist.
        AuthManager.getInstance(context).getCurrentUser().getSessionInBackground(handler);
    }
}
