// Part of the stand-in for the Estimote Android SDK (see README): a beacon's record in the cloud.
package com.estimote.coresdk.cloud.model;

import java.util.UUID;

public class BeaconInfo {
    public String name;
    public UUID uuid;
    public Integer major;
    public Integer minor;
    /** Null where the cloud has none. */
    public Color color;
    /** Null where the cloud has none. */
    public Integer batteryLifeExpectancyInDays;
}
