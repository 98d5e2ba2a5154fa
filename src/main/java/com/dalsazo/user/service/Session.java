/*
 * Stores the activation token, serial and key code in private shared preferences and reads them
 * back for the API client. A session exists only while a non-empty token is stored: load returns
 * null otherwise, and token returns an empty string. The same preferences file also holds the
 * optional base URL override read by apiBaseUrl, which clear leaves in place.
 */
package com.dalsazo.user.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted activation session: the device token plus the scanned key's
 * serial and key code, kept in shared preferences.
 */
public final class Session {
    public static final String PREFS = "xprez_auth";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_SERIAL = "serial";
    public static final String KEY_KEYCODE = "keyCode";

    public final String token;
    public final String serial;
    public final String keyCode;

    public Session(String token, String serial, String keyCode) {
        // Nulls are stored as empty strings, so save never writes a null value.
        this.token = token == null ? "" : token;
        this.serial = serial == null ? "" : serial;
        this.keyCode = keyCode == null ? "" : keyCode;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(Context ctx, Session session) {
        prefs(ctx).edit()
                .putString(KEY_TOKEN, session.token)
                .putString(KEY_SERIAL, session.serial)
                .putString(KEY_KEYCODE, session.keyCode)
                .apply();
    }

    /** Returns the saved session, or null when the device is not activated. */
    public static Session load(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String token = p.getString(KEY_TOKEN, "");
        if (token == null || token.isEmpty()) return null;
        return new Session(token, p.getString(KEY_SERIAL, ""), p.getString(KEY_KEYCODE, ""));
    }

    public static String token(Context ctx) {
        Session s = load(ctx);
        return s == null ? "" : s.token;
    }

    public static void clear(Context ctx) {
        // Removing the token alone would already make load return null; the serial and key code
        // are dropped too so no stale values remain.
        prefs(ctx).edit().remove(KEY_TOKEN).remove(KEY_SERIAL).remove(KEY_KEYCODE).apply();
    }

    /** API base URL — override via pref "api_base_url". */
    public static String apiBaseUrl(Context ctx) {
        String u = prefs(ctx).getString("api_base_url", "");
        return (u == null || u.isEmpty()) ? Api.DEFAULT_BASE_URL : u;
    }
}
