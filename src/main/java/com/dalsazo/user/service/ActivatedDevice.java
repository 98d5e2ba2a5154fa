/*
 * Holds an immutable snapshot of one device record from the API and builds it from JSON with a
 * default for every missing field, so a parsed object never carries null strings. Both activation
 * and the me lookup in this package parse their nested device object through fromJson.
 */
package com.dalsazo.user.service;

import org.json.JSONObject;

/** The demo device returned by the API. */
public class ActivatedDevice {
    public final String serialNumber;
    public final String model;
    public final String manufacturer;
    public final String osVersion;
    /** Defaults to "pending" when the server omits it. */
    public final String enrollmentStatus;
    public final boolean isLocked;
    public final String demoKey;
    public final double dueAmount;
    public final int dueCount;

    public ActivatedDevice(String serialNumber, String model, String manufacturer,
                           String osVersion, String enrollmentStatus, boolean isLocked,
                           String demoKey, double dueAmount, int dueCount) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.manufacturer = manufacturer;
        this.osVersion = osVersion;
        this.enrollmentStatus = enrollmentStatus;
        this.isLocked = isLocked;
        this.demoKey = demoKey;
        this.dueAmount = dueAmount;
        this.dueCount = dueCount;
    }

    public static ActivatedDevice fromJson(JSONObject o) {
        // A null object is replaced by an empty one, so a response without a device section yields
        // a device with empty strings, "pending" status, unlocked, zero due amount and zero due
        // count.
        JSONObject x = o == null ? new JSONObject() : o;
        return new ActivatedDevice(
                x.optString("serialNumber", ""),
                x.optString("model", ""),
                x.optString("manufacturer", ""),
                x.optString("osVersion", ""),
                x.optString("enrollmentStatus", "pending"),
                x.optBoolean("isLocked", false),
                x.optString("demoKey", ""),
                x.optDouble("dueAmount", 0),
                x.optInt("dueCount", 0)
        );
    }
}
