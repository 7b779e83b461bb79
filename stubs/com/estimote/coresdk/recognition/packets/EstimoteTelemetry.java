// Part of the stand-in for the Estimote Android SDK (see README): one telemetry packet heard.
package com.estimote.coresdk.recognition.packets;

import com.estimote.coresdk.recognition.utils.DeviceId;

public class EstimoteTelemetry {
    public DeviceId deviceId;
    public Vector accelerometer;
    public Vector magnetometer;
    public Double pressure;
    public Double ambientLight;
    public Double temperature;

    /** Three axes, printed as x,y,z. */
    public static class Vector {
        public final double x;
        public final double y;
        public final double z;

        public Vector(String xyz) {
            String[] axes = xyz.split(",");
            x = Double.parseDouble(axes[0]);
            y = Double.parseDouble(axes[1]);
            z = Double.parseDouble(axes[2]);
        }

        @Override
        public String toString() {
            return x + "," + y + "," + z;
        }
    }
}
