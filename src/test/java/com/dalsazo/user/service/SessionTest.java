/*
 * Checks that Session round-trips through shared preferences. load gives null without a usable
 * token, and clear drops the session but keeps the api_base_url override.
 */
package com.dalsazo.user.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void saveThenLoadAndToken() {
        Session.save(ctx, new Session("tok", "SN1", "KEY"));
        Session s = Session.load(ctx);
        assertEquals("tok", s.token);
        assertEquals("SN1", s.serial);
        assertEquals("KEY", s.keyCode);
        assertEquals("tok", Session.token(ctx));
    }

    @Test
    public void loadIsNullWithoutTokenOrWithEmptyOne() {
        assertNull(Session.load(ctx));
        // token() gives "" rather than null when nothing is saved.
        assertEquals("", Session.token(ctx));
        // A session saved with a null token loads as null, just as if none had been saved.
        Session.save(ctx, new Session(null, "SN1", "KEY"));
        assertNull(Session.load(ctx));
    }

    @Test
    public void clearKeepsBaseUrlOverride() {
        // With no override set, the default base URL is returned.
        assertEquals(Api.DEFAULT_BASE_URL, Session.apiBaseUrl(ctx));
        ApiTest.setBaseUrl(ctx, "http://127.0.0.1:1/api");
        Session.save(ctx, new Session("tok", "SN1", "KEY"));
        Session.clear(ctx);
        assertNull(Session.load(ctx));
        // The override survives clear, so clear removes only the session keys.
        assertEquals("http://127.0.0.1:1/api", Session.apiBaseUrl(ctx));
    }
}
