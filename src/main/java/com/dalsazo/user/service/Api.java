/*
 * Sends JSON requests to the admin API and delivers the results to callers. Each public call
 * submits its work to a shared thread pool, runs the HTTP exchange through request, and posts the
 * outcome to the main looper through MAIN, so callbacks may touch the UI. request reads the base
 * URL and bearer token from Session. It clears that session when the server answers 401, so later
 * authed calls go out without an Authorization header until a new session is saved. Non-2xx
 * answers become ApiException, carrying the server's message when the body is JSON with a message
 * field.
 */
package com.dalsazo.user.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalsazo.user.deviceadmin.DeviceProperties;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Tiny HTTP client for the admin panel API.
 *
 * All calls run on a background thread; callbacks return on the main thread.
 * Base URL defaults to DEFAULT_BASE_URL and can be overridden in prefs
 * (key "api_base_url").
 */
public final class Api {
    public static final String DEFAULT_BASE_URL = "https://service.example/api/admin";

    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent calls do not
     * queue behind each other.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Api() {}

    public interface Callback<T> {
        void onSuccess(T result);
        void onError(ApiException e);
    }

    /** Carries the server's "message" (or a generic text) and the HTTP status, 0 when none. */
    public static final class ApiException extends Exception {
        public final int status;
        public ApiException(String message, int status) { super(message); this.status = status; }
    }

    public static final class ActivateResult {
        public final String token;
        public final ActivatedDevice device;
        public ActivateResult(String token, ActivatedDevice device) {
            this.token = token;
            this.device = device;
        }
    }

    // ---- calls ----

    /** GET /demo-device/me (Bearer token). */
    public static void getMe(Context ctx, Callback<DeviceMe> cb) {
        POOL.execute(() -> {
            try {
                String body = request(ctx, "GET", "/demo-device/me", null, true);
                DeviceMe me = DeviceMe.fromJson(new JSONObject(body));
                MAIN.post(() -> cb.onSuccess(me));
            } catch (ApiException e) {
                fail(cb, e);
            } catch (Exception e) {
                // Anything other than ApiException, such as an I/O failure or a body that is not
                // JSON, is reported with status 0 so callers can tell it apart from an HTTP
                // rejection.
                fail(cb, new ApiException(e.getMessage() == null ? "Network error" : e.getMessage(), 0));
            }
        });
    }

    /** POST /demo-activate — scanned QR string plus this device's identity. */
    public static void activate(Context ctx, String qr, DeviceProperties device, String fcmToken,
                                Callback<ActivateResult> cb) {
        POOL.execute(() -> {
            try {
                JSONObject payload = new JSONObject()
                        .put("qr", qr.trim())
                        .put("serialNumber", device.serialNumber)
                        .put("imei", device.imei)
                        .put("model", device.model)
                        .put("manufacturer", device.manufacturer)
                        .put("osVersion", device.osVersion)
                        .put("fcmToken", fcmToken == null ? "" : fcmToken);
                String body = request(ctx, "POST", "/demo-activate", payload, false);
                JSONObject resp = new JSONObject(body);
                String token = resp.optString("token", "");
                // A 2xx reply without a non-empty token is turned into an error here, so onSuccess
                // always receives a usable token.
                if (token.isEmpty()) throw new ApiException("Server did not return a token", 0);
                // A missing device section still produces a defaulted device, because fromJson
                // accepts null.
                ActivatedDevice d = ActivatedDevice.fromJson(resp.optJSONObject("device"));
                ActivateResult result = new ActivateResult(token, d);
                MAIN.post(() -> cb.onSuccess(result));
            } catch (ApiException e) {
                fail(cb, e);
            } catch (Exception e) {
                fail(cb, new ApiException(e.getMessage() == null ? "Activation failed" : e.getMessage(), 0));
            }
        });
    }

    /** POST /demo-device/verify-otp. Resolves true on 2xx, false otherwise. */
    public static void verifyOtp(Context ctx, String otp, Callback<Boolean> cb) {
        POOL.execute(() -> {
            // Any failure, including network errors and non-2xx status, leaves ok false; this call
            // never invokes onError.
            boolean ok = false;
            try {
                JSONObject payload = new JSONObject().put("otp", otp);
                request(ctx, "POST", "/demo-device/verify-otp", payload, true);
                ok = true;
            } catch (Exception ignored) {
            }
            final boolean result = ok;
            MAIN.post(() -> cb.onSuccess(result));
        });
    }

    /** POST /demo-device/location — fire-and-forget. */
    public static void sendLocation(Context ctx, double lat, double lng, double accuracy, String source) {
        POOL.execute(() -> {
            try {
                JSONObject payload = new JSONObject()
                        .put("lat", lat).put("lng", lng).put("accuracy", accuracy).put("source", source);
                // Errors are swallowed and the response body is discarded; the caller gets no
                // result.
                request(ctx, "POST", "/demo-device/location", payload, true);
            } catch (Exception ignored) {
            }
        });
    }

    // ---- transport ----

    private static String request(Context ctx, String method, String path, JSONObject body,
                                  boolean authed) throws Exception {
        HttpURLConnection conn = null;
        try {
            String url = Session.apiBaseUrl(ctx) + path;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            if (authed) {
                String token = Session.token(ctx);
                // An empty stored token sends the request without an Authorization header rather
                // than failing before the network call.
                if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // HttpURLConnection exposes 4xx and 5xx bodies on the error stream and throws if
            // getInputStream is used for them, hence the switch at 400.
            String text = readStream(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // Any status outside 200–299 fails. For example, a 404 with body {"message":"Not
            // found"} throws ApiException("Not found", 404), while a 503 with an HTML body throws
            // "Request failed (503)" with status 503.
            if (status < 200 || status >= 300) {
                // A 401 wipes the stored token, serial and key code, so the device is treated as
                // not activated until activation runs again.
                if (status == 401) Session.clear(ctx);
                String msg = "Request failed (" + status + ")";
                try {
                    JSONObject err = new JSONObject(text);
                    if (err.has("message")) msg = err.optString("message", msg);
                } catch (Exception ignored) {
                    // Not JSON — keep the generic message.
                }
                throw new ApiException(msg, status);
            }
            return text;
        } finally {
            // Disconnect runs both on success and after any exception.
            if (conn != null) conn.disconnect();
        }
    }

    private static String readStream(InputStream in) throws Exception {
        if (in == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        return sb.toString();
    }

    private static <T> void fail(Callback<T> cb, ApiException e) {
        // Errors are posted to the main thread like successes, so callers receive both kinds of
        // callback on the same thread.
        MAIN.post(() -> cb.onError(e));
    }
}
