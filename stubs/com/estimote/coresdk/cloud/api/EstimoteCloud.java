// Part of the stand-in for the Estimote Android SDK (see README): the Estimote Cloud answers from
// the "cloud" and "device" records of the data file, later on the main looper as a network answer.
package com.estimote.coresdk.cloud.api;

import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.StandInData;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.recognition.utils.DeviceId;

import java.util.UUID;

public class EstimoteCloud {
    private static final EstimoteCloud instance = new EstimoteCloud();

    public static EstimoteCloud getInstance() {
        return instance;
    }

    /**
     * Ignores the app id and token given to EstimoteSDK.initialize, which the real Estimote Cloud
     * needs for its requests; here any credentials succeed.
     */
    public void fetchBeaconDetails(UUID uuid, int major, int minor, CloudCallback<BeaconInfo> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (String[] r : StandInData.records("cloud")) {
                if (UUID.fromString(r[0]).equals(uuid) && Integer.parseInt(r[1]) == major && Integer.parseInt(r[2]) == minor) {
                    BeaconInfo info = new BeaconInfo();
                    info.name = r[3];
                    info.uuid = uuid;
                    info.major = major;
                    info.minor = minor;
                    info.color = r[4].equals("-") ? null : Color.valueOf(r[4]);
                    info.batteryLifeExpectancyInDays = r[5].equals("-") ? null : Integer.valueOf(r[5]);
                    callback.success(info);
                    return;
                }
            }
            callback.failure(new EstimoteCloudException("No beacon " + uuid + " " + major + " " + minor + " in the cloud"));
        });
    }

    public void fetchDeviceDetails(DeviceId deviceId, CloudCallback<Device> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Device device = new Device();
            device.identifier = deviceId;
            for (String[] r : StandInData.records("device")) {
                if (r[0].equals(deviceId.toHexString())) {
                    device.settings.advertisers.iBeacon.add(new Device.BeaconAdvertiser(Integer.valueOf(r[1]), Integer.valueOf(r[2])));
                }
            }
            if (device.settings.advertisers.iBeacon.isEmpty()) {
                callback.failure(new EstimoteCloudException("No device " + deviceId.toHexString() + " in the cloud"));
            } else {
                callback.success(device);
            }
        });
    }
}
