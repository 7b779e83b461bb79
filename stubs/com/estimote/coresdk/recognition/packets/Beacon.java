// Part of the stand-in for the Estimote Android SDK (see README): one iBeacon packet heard.
package com.estimote.coresdk.recognition.packets;

import java.util.UUID;

public class Beacon {
    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final String macAddress;
    private final int rssi;
    private final int measuredPower;

    public Beacon(UUID proximityUUID, int major, int minor, String macAddress, int rssi, int measuredPower) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.measuredPower = measuredPower;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }
}
