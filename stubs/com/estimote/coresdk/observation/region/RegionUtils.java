// Part of the stand-in for the Estimote Android SDK (see README): distance from signal strength.
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.recognition.packets.Beacon;

public class RegionUtils {
    /** Metres, by free-space path loss from the measured power (the RSSI at 1 m). */
    public static double computeAccuracy(Beacon beacon) {
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
    }
}
