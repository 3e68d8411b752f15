package com.example.bill_hu.xpower.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings in SharedPreferences: the cached sign-in, tokens, the time format, the
 * plug's setup address and, under any other key, values such as the Wi-Fi password per SSID.
 * A value never saved reads as "" (the time format as 0).
 */
public class CredentialStore {

    private SharedPreferences preferences;

    private CredentialStore(Context context) {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    /**
     * The platform keeps one SharedPreferences per file, so every instance reads and writes the
     * same values; none holds on to an old context.
     */
    public static CredentialStore getInstance(Context context) {
        return new CredentialStore(context);
    }

    public String read(String key) {
        return preferences.getString(key, "");
    }

    /**
     * A null value removes the key, so it reads as "" again.
     */
    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getEmail() {
        return read("email");
    }

    public void setEmail(String email) {
        save("email", email);
    }

    public String getPassword() {
        return read("password");
    }

    public void setPassword(String password) {
        save("password", password);
    }

    public void setToken(String token) {
        save("token", token);
    }

    public void setIdentityId(String identityId) {
        save("identity_id", identityId);
    }

    /**
     * 0 = 12 h, 1 = 24 h.
     */
    public int getTimeFormat() {
        return preferences.getInt("time_format", 0);
    }

    public void setTimeFormat(int timeFormat) {
        preferences.edit().putInt("time_format", timeFormat).apply();
    }

    /**
     * The plug's own setup web server while the phone is on the plug's network: host or host:port.
     */
    public String getPlugAddress() {
        return preferences.getString("plug_address", "192.168.4.1");
    }
}
