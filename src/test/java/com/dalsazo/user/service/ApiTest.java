/*
 * Tests Api against a local HttpServer that records each request and answers with whatever status
 * and body the test last set. Before each test the server starts on a free loopback port and Api
 * is pointed at it through the base-URL pref; after each test it is stopped. A test sets status
 * and reply, calls an Api method with a Result, and waits on the Result by idling the main looper.
 * It then checks the request the server recorded and the parsed value or error. The tests cover
 * activation, getMe, OTP, location, error messages and session clearing on 401.
 */
package com.dalsazo.user.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalsazo.user.deviceadmin.DeviceProperties;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs Api against an HttpServer on 127.0.0.1 that answers with {@link #status} and {@link #reply}. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * Both setBaseUrl and Session store their values in this context's shared preferences.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /** Each request the server got: method, path, Authorization header, body. */
    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    private HttpServer server;
    /**
     * Both fields are volatile because the server handler reads them on its own thread while the
     * test thread changes them between calls.
     */
    private volatile int status = 200;
    private volatile String reply = "{}";

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at "/" catches every path, so tests can assert the full path, including
        // the /api/admin prefix.
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getFirst gives null when the Authorization header is absent, and getMeWithoutSession
            // checks for exactly that.
            received.add(new String[] {ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestHeaders().getFirst("Authorization"), body});
            // status and reply are read per request, so a test can change them between calls, as
            // verifyOtpIsTrueOnlyOnSuccess does.
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // The base URL ends in /api/admin, which is why every asserted path starts with
        // /api/admin/.
        setBaseUrl(ctx, "http://127.0.0.1:" + server.getAddress().getPort() + "/api/admin");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Points Api at url through the api_base_url pref, as the app would. */
    static void setBaseUrl(Context ctx, String url) {
        // apply() updates the in-memory preferences at once, so a read straight after this call
        // already sees the new URL.
        ctx.getSharedPreferences(Session.PREFS, Context.MODE_PRIVATE).edit()
                .putString("api_base_url", url).apply();
    }

    private String[] request() throws InterruptedException {
        // Waits up to 10 seconds and returns null if no request has arrived by then.
        return received.poll(10, TimeUnit.SECONDS);
    }

    /** Collects one callback, idling the main looper until it arrives. */
    static final class Result<T> implements Api.Callback<T> {
        /**
         * These fields are plain, not volatile, because idle() in await runs queued main-looper
         * work on the test thread itself.
         */
        T value;
        Api.ApiException error;
        boolean done;

        @Override public void onSuccess(T result) { value = result; done = true; }
        @Override public void onError(Api.ApiException e) { error = e; done = true; }

        Result<T> await() throws InterruptedException {
            // The 10-second deadline and the 5 ms sleep give the network thread time to finish
            // between idles.
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // If the deadline passes with no callback, the test fails with the message "callback
            // arrived".
            assertTrue("callback arrived", done);
            return this;
        }
    }

    @Test
    public void activatePostsIdentityAndReturnsTokenAndDevice() throws Exception {
        // The device object has only three fields. The asserts below show the defaults for absent
        // keys: model "", enrollmentStatus "pending", dueCount 0.
        reply = "{\"token\":\"t1\",\"device\":{\"serialNumber\":\"SN1\",\"isLocked\":true,\"dueAmount\":12.5}}";
        Result<Api.ActivateResult> r = new Result<>();
        // The QR has surrounding spaces and a newline, but the expected body has "X1:abc", so it
        // is trimmed. The null FCM token is sent as "fcmToken":"".
        Api.activate(ctx, "  X1:abc \n", new DeviceProperties("SN1", "IMEI1", "M", "Maker", "15"), null, r);
        r.await();
        String[] req = request();
        assertEquals("POST", req[0]);
        assertEquals("/api/admin/demo-activate", req[1]);
        // The exact string comparison also fixes the key order and rules out any whitespace.
        assertEquals("{\"qr\":\"X1:abc\",\"serialNumber\":\"SN1\",\"imei\":\"IMEI1\",\"model\":\"M\","
                + "\"manufacturer\":\"Maker\",\"osVersion\":\"15\",\"fcmToken\":\"\"}", req[3]);
        assertEquals("t1", r.value.token);
        ActivatedDevice d = r.value.device;
        assertEquals("SN1", d.serialNumber);
        assertTrue(d.isLocked);
        assertEquals(12.5, d.dueAmount, 0);
        assertEquals("", d.model);
        assertEquals("pending", d.enrollmentStatus);
        assertEquals(0, d.dueCount);
    }

    @Test
    public void activateWithoutTokenIsAnError() throws Exception {
        // A device without a token is an error with status 0, so status 0 here marks a failure
        // that did not come from the HTTP status.
        reply = "{\"device\":{}}";
        Result<Api.ActivateResult> r = new Result<>();
        Api.activate(ctx, "X1:abc", new DeviceProperties("SN1", "I", "M", "F", "15"), "fcm", r);
        r.await();
        assertNull(r.value);
        assertEquals("Server did not return a token", r.error.getMessage());
        assertEquals(0, r.error.status);
    }

    @Test
    public void getMeSendsBearerTokenAndReadsManagerFallbacks() throws Exception {
        // The saved token t1 must come back as the header "Bearer t1".
        Session.save(ctx, new Session("t1", "SN1", "KEY"));
        reply = "{\"device\":{\"serialNumber\":\"SN1\"},\"manager\":"
                + "{\"contactPrimary\":\"+100\",\"organization\":\"Org\",\"qrUrl\":\"http://q\"}}";
        Result<DeviceMe> r = new Result<>();
        Api.getMe(ctx, r);
        // The request is taken before await because the server records it whether or not the
        // callback has run yet.
        String[] req = request();
        assertEquals("GET", req[0]);
        assertEquals("/api/admin/demo-device/me", req[1]);
        assertEquals("Bearer t1", req[2]);
        DeviceMe me = r.await().value;
        assertEquals("SN1", me.device.serialNumber);
        assertEquals("+100", me.managerContact);
        assertEquals("Org", me.managerOrg);
        assertEquals("http://q", me.managerQrUrl);
    }

    @Test
    public void getMeWithoutSessionSendsNoTokenAndNoManagerGivesEmptyStrings() throws Exception {
        // No session is saved here, so no Authorization header is sent. The missing manager object
        // leaves all three manager fields as "".
        reply = "{\"device\":{}}";
        Result<DeviceMe> r = new Result<>();
        Api.getMe(ctx, r);
        assertNull(request()[2]);
        DeviceMe me = r.await().value;
        assertEquals("", me.managerContact);
        assertEquals("", me.managerOrg);
        assertEquals("", me.managerQrUrl);
    }

    @Test
    public void verifyOtpIsTrueOnlyOnSuccess() throws Exception {
        Result<Boolean> ok = new Result<>();
        Api.verifyOtp(ctx, "1234", ok);
        // With the default status 200 and body "{}", the result is true, so this success check
        // does not look at the body.
        assertEquals("{\"otp\":\"1234\"}", request()[3]);
        assertTrue(ok.await().value);

        // A 400 still yields a Boolean false through onSuccess, not an error. Unboxing value in
        // assertFalse would throw if it were null.
        status = 400;
        Result<Boolean> wrong = new Result<>();
        Api.verifyOtp(ctx, "0000", wrong);
        assertFalse(wrong.await().value);

        // With the server stopped the request cannot connect, and the result is again false rather
        // than an error.
        server.stop(0);
        Result<Boolean> down = new Result<>();
        Api.verifyOtp(ctx, "1234", down);
        assertFalse(down.await().value);
    }

    @Test
    public void sendLocationPostsCoordinates() throws Exception {
        Api.sendLocation(ctx, 41.5, 69.25, 10, "gps");
        String[] req = request();
        assertEquals("/api/admin/demo-device/location", req[1]);
        // The int accuracy 10 is serialized without a decimal point, while lat and lng keep
        // theirs.
        assertEquals("{\"lat\":41.5,\"lng\":69.25,\"accuracy\":10,\"source\":\"gps\"}", req[3]);
    }

    /** Calls getMe against a server that answers with the given status and body; returns the error. */
    private Api.ApiException getMeError(int status, String body) throws InterruptedException {
        // this. is needed because the status parameter hides the field.
        this.status = status;
        reply = body;
        Result<DeviceMe> r = new Result<>();
        Api.getMe(ctx, r);
        return r.await().error;
    }

    @Test
    public void errorStatusGivesServerMessageOrGenericText() throws Exception {
        Api.ApiException e = getMeError(403, "{\"message\":\"Device blocked\"}");
        assertEquals("Device blocked", e.getMessage());
        assertEquals(403, e.status);
        // A body that is not JSON falls back to the text "Request failed (500)", and the status is
        // still kept.
        e = getMeError(500, "oops");
        assertEquals("Request failed (500)", e.getMessage());
        assertEquals(500, e.status);
    }

    @Test
    public void unauthorizedClearsSession() throws Exception {
        Session.save(ctx, new Session("t1", "SN1", "KEY"));
        assertEquals(401, getMeError(401, "{}").status);
        // A 401 removes the stored session, so load returns null afterwards.
        assertNull(Session.load(ctx));
    }
}
