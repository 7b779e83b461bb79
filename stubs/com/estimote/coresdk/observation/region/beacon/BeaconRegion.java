// Part of the stand-in for the Estimote Android SDK (see README): the beacons of one UUID, and of
// one major and minor where these are not null.
package com.estimote.coresdk.observation.region.beacon;

import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.UUID;

public class BeaconRegion {
    private final UUID proximityUUID;
    private final Integer major;
    private final Integer minor;

    /**
     * The identifier is dropped here, while the SDK's region keeps it.
     */
    public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public boolean contains(Beacon beacon) {
        return proximityUUID.equals(beacon.getProximityUUID()) && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }
}
