// Part of the stand-in for the Estimote Android SDK (see README): a device's identifier.
package com.estimote.coresdk.recognition.utils;

public class DeviceId {
    private final String hex;

    public DeviceId(String hex) {
        this.hex = hex;
    }

    public String toHexString() {
        return hex;
    }
}
