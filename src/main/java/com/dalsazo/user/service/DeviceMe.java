/*
 * Parses the me response into the device record plus manager contact details. It accepts either of
 * two field names for the contact and for the organization, and falls back to empty strings when
 * the manager section or a field is absent.
 */
package com.dalsazo.user.service;

import org.json.JSONObject;

/** Response shape of GET /demo-device/me. */
public class DeviceMe {
    public final ActivatedDevice device;
    public final String managerContact;
    public final String managerQrUrl;
    public final String managerOrg;

    public DeviceMe(ActivatedDevice device, String managerContact, String managerQrUrl, String managerOrg) {
        this.device = device;
        this.managerContact = managerContact;
        this.managerQrUrl = managerQrUrl;
        this.managerOrg = managerOrg;
    }

    public static DeviceMe fromJson(JSONObject o) {
        // Unlike ActivatedDevice.fromJson, this method reads o directly, so a null object throws;
        // Api.getMe always passes a freshly parsed object.
        ActivatedDevice device = ActivatedDevice.fromJson(o.optJSONObject("device"));
        JSONObject manager = o.optJSONObject("manager");
        String contact = "";
        String qrUrl = "";
        String org = "";
        if (manager != null) {
            // For example, {"contact":"","contactPrimary":"x"} yields "x", because an empty first
            // name falls through to the alternate.
            contact = first(manager.optString("contact", ""), manager.optString("contactPrimary", ""));
            qrUrl = manager.optString("qrUrl", "");
            org = first(manager.optString("org", ""), manager.optString("organization", ""));
        }
        return new DeviceMe(device, contact, qrUrl, org);
    }

    private static String first(String a, String b) {
        if (a != null && !a.isEmpty()) return a;
        return b == null ? "" : b;
    }
}
