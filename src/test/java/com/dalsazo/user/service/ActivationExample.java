package com.dalsazo.user.service;

import android.content.Context;
import android.os.Build;

import com.dalsazo.user.deviceadmin.DeviceProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the app's part against an admin panel server (stubs/admin_panel.py): QR check, activation,
 * saved session, a location report, device status and OTP check. It asserts nothing: surefire's
 * default run skips it; start it with -Dtest=ActivationExample and the -D values the README gives.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationExample {
    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ApiTest.setBaseUrl(ctx, System.getProperty("api"));

        String qr = System.getProperty("qr");
        if (!QrCheck.isLikelyQr(qr)) {
            System.out.println("Not an activation QR: " + qr);
            return;
        }
        DeviceProperties device = new DeviceProperties(System.getProperty("serial"),
                System.getProperty("imei"), Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE);
        ApiTest.Result<Api.ActivateResult> activated = new ApiTest.Result<>();
        Api.activate(ctx, qr, device, null, activated);
        if (failed(activated.await())) return;
        ActivatedDevice d = activated.value.device;
        System.out.println("Activated, token " + activated.value.token);
        Session.save(ctx, new Session(activated.value.token, d.serialNumber, d.demoKey));

        Api.sendLocation(ctx, 41.3111, 69.2797, 15, "example");

        ApiTest.Result<DeviceMe> me = new ApiTest.Result<>();
        Api.getMe(ctx, me);
        if (!failed(me.await())) {
            d = me.value.device;
            System.out.println("Device " + d.serialNumber + " " + d.manufacturer + " " + d.model
                    + " (Android " + d.osVersion + "), " + d.enrollmentStatus
                    + (d.isLocked ? ", locked" : ", unlocked") + ", key " + d.demoKey);
            System.out.println("Manager " + me.value.managerOrg + ", contact "
                    + me.value.managerContact + ", QR " + me.value.managerQrUrl);
        }

        ApiTest.Result<Boolean> otp = new ApiTest.Result<>();
        Api.verifyOtp(ctx, System.getProperty("otp"), otp);
        System.out.println("OTP accepted: " + otp.await().value);
    }

    /** Prints the error, if the call failed, and tells whether it did. */
    private static boolean failed(ApiTest.Result<?> r) {
        if (r.error != null) {
            System.out.println("Failed: " + r.error.getMessage() + " (status " + r.error.status + ")");
        }
        return r.error != null;
    }
}
