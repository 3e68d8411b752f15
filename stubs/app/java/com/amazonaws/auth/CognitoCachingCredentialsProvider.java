// Stand-in for the AWS SDK's identity pool credentials provider
// (com.amazonaws.auth.CognitoCachingCredentialsProvider): given the user pool's id token as a
// login, it gives an identity id that stays the same for that user.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CognitoCachingCredentialsProvider {

    private final Regions region;
    private Map<String, String> logins = new HashMap<>();
    private String identityId;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.region = region;
    }

    /**
     * Sets the logins (provider name to id token).
     */
    public void setLogins(Map<String, String> logins) {
        this.logins = new HashMap<>(logins);
        identityId = null;
    }

    /**
     * The identity id of the user named by the login's id token ("stub.<user>.<random>").
     */
    public String getIdentityId() {
        if (identityId == null) {
            for (String token : logins.values()) {
                byte[] user = Base64.getUrlDecoder().decode(token.split("\\.")[1]);
                identityId = region.getName() + ":" + UUID.nameUUIDFromBytes(user);
            }
        }
        return identityId;
    }

    /**
     * Forgets the identity id.
     */
    public void clearCredentials() {
        identityId = null;
    }

    /**
     * Forgets the logins and the identity id.
     */
    public void clear() {
        logins.clear();
        identityId = null;
    }
}
