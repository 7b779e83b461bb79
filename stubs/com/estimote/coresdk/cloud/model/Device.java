// Part of the stand-in for the Estimote Android SDK (see README): a device's record in the cloud,
// with its iBeacon advertisers.
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;

import java.util.ArrayList;
import java.util.List;

public class Device {
    public DeviceId identifier;
    public final Settings settings = new Settings();

    public static class Settings {
        public final Advertisers advertisers = new Advertisers();
    }

    public static class Advertisers {
        public final List<BeaconAdvertiser> iBeacon = new ArrayList<>();
    }

    public static class BeaconAdvertiser {
        public final Integer major;
        public final Integer minor;

        public BeaconAdvertiser(Integer major, Integer minor) {
            this.major = major;
            this.minor = minor;
        }
    }
}
