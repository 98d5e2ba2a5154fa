package com.dalsazo.user.deviceadmin;

/** This device's identity as sent on activation; the app that calls Api hands the values in. */
public class DeviceProperties {
    public final String serialNumber;
    public final String imei;
    public final String model;
    public final String manufacturer;
    public final String osVersion;

    public DeviceProperties(String serialNumber, String imei, String model, String manufacturer,
                            String osVersion) {
        this.serialNumber = serialNumber;
        this.imei = imei;
        this.model = model;
        this.manufacturer = manufacturer;
        this.osVersion = osVersion;
    }
}
