/*
 * Checks QrCheck.isLikelyQr. After trimming, a value passes only with the exact-case "X1:" prefix
 * followed by valid base64 of at least seventeen bytes.
 */
package com.dalsazo.user.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCheckTest {
    /** Base64 of 17 bytes, the shortest payload that passes. */
    static final String PAYLOAD_17 = "AAECAwQFBgcICQoLDA0ODxA=";

    @Test
    public void acceptsPrefixAndSeventeenBytesAfterTrimming() {
        assertTrue(QrCheck.isLikelyQr("  X1:" + PAYLOAD_17 + "\n"));
    }

    @Test
    public void rejectsNullWrongPrefixShortAndBadBase64() {
        assertFalse(QrCheck.isLikelyQr(null));
        assertFalse(QrCheck.isLikelyQr(PAYLOAD_17));
        assertFalse(QrCheck.isLikelyQr("x1:" + PAYLOAD_17));
        // This is the payload that is too short.
        assertFalse(QrCheck.isLikelyQr("X1:AAECAwQFBgcICQoLDA0ODw=="));
        // '@' is not a base64 character, so decoding fails.
        assertFalse(QrCheck.isLikelyQr("X1:@@@@"));
    }
}
