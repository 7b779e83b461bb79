// Part of the stand-in for the Estimote Android SDK (see README): the scanning service. While
// ranging, at every scan period plus wait the beacons of the data file that match the region go to
// the ranging listener on the main looper; while telemetry discovery runs, every telemetry packet
// of the data file goes to the telemetry listener likewise.
package com.estimote.coresdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.StandInData;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.utils.DeviceId;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BeaconManager {
    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface BeaconRangingListener {
        void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons);
    }

    public interface TelemetryListener {
        void onTelemetriesFound(List<EstimoteTelemetry> telemetries);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long cycleMillis = 1000;
    private BeaconRegion rangedRegion;
    private BeaconRangingListener rangingListener;
    private TelemetryListener telemetryListener;

    private final Runnable rangingCycle = new Runnable() {
        @Override
        public void run() {
            List<Beacon> heard = new ArrayList<>();
            for (String[] r : StandInData.records("beacon")) {
                Beacon beacon = new Beacon(UUID.fromString(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]), r[3],
                        Integer.parseInt(r[4]), Integer.parseInt(r[5]));
                if (rangedRegion.contains(beacon)) {
                    heard.add(beacon);
                }
            }
            rangingListener.onBeaconsDiscovered(rangedRegion, heard);
            mainHandler.postDelayed(this, cycleMillis);
        }
    };

    private final Runnable telemetryCycle = new Runnable() {
        @Override
        public void run() {
            List<EstimoteTelemetry> heard = new ArrayList<>();
            for (String[] r : StandInData.records("telemetry")) {
                EstimoteTelemetry telemetry = new EstimoteTelemetry();
                telemetry.deviceId = new DeviceId(r[0]);
                telemetry.accelerometer = new EstimoteTelemetry.Vector(r[1]);
                telemetry.magnetometer = new EstimoteTelemetry.Vector(r[2]);
                telemetry.pressure = Double.valueOf(r[3]);
                telemetry.ambientLight = Double.valueOf(r[4]);
                telemetry.temperature = Double.valueOf(r[5]);
                heard.add(telemetry);
            }
            telemetryListener.onTelemetriesFound(heard);
            mainHandler.postDelayed(this, cycleMillis);
        }
    };

    /**
     * The context is ignored, while the SDK's manager uses it to bind its scanning service.
     */
    public BeaconManager(Context context) {
    }

    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        // One delivery per period plus wait, while the SDK scans through the period and then
        // pauses for the wait.
        cycleMillis = scanPeriodMillis + waitTimeMillis;
    }

    public void connect(ServiceReadyCallback callback) {
        // Reports ready on the next main-looper turn without binding any service, while the SDK
        // waits for its service connection.
        mainHandler.post(callback::onServiceReady);
    }

    /** Releases the service: nothing more is heard until connect and start again. */
    public void disconnect() {
        mainHandler.removeCallbacks(rangingCycle);
        mainHandler.removeCallbacks(telemetryCycle);
    }

    public void setRangingListener(BeaconRangingListener listener) {
        rangingListener = listener;
    }

    public void setTelemetryListener(TelemetryListener listener) {
        telemetryListener = listener;
    }

    public void startRanging(BeaconRegion region) {
        rangedRegion = region;
        mainHandler.postDelayed(rangingCycle, cycleMillis);
    }

    public void stopRanging(BeaconRegion region) {
        mainHandler.removeCallbacks(rangingCycle);
    }

    public void startTelemetryDiscovery() {
        mainHandler.postDelayed(telemetryCycle, cycleMillis);
    }

    public void stopTelemetryDiscovery() {
        mainHandler.removeCallbacks(telemetryCycle);
    }
}
