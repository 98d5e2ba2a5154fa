package com.dalsazo.user.service;

import android.util.Base64;

/**
 * Cheap shape check for the activation QR: "X1:" followed by base64 that
 * decodes to at least 17 bytes.
 */
public final class QrCheck {
    private QrCheck() {}

    public static boolean isLikelyQr(String data) {
        if (data == null) return false;
        String code = data.trim();
        // The prefix is case-sensitive and checked after trimming; substring(3) skips exactly it.
        // Undecodable base64 returns false.
        if (!code.startsWith("X1:")) return false;
        try {
            byte[] bytes = Base64.decode(code.substring(3), Base64.DEFAULT);
            return bytes.length >= 17;
        } catch (Exception e) {
            return false;
        }
    }
}
