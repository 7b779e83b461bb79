/*
 * Bridges a Unity game to Estimote beacon ranging and Estimote Cloud lookups on Android, and
 * reports every result back to a named Unity game object through UnityPlayer.UnitySendMessage. All
 * state is static. initialize stores the activity, context and scan timing, then attaches a
 * retained fragment whose back-stack listener checks Bluetooth and reports initialization.
 * initializeCloudApp must come next, because it builds the region and the BeaconManager that
 * startScanning and stopScanning use. Ranging results are matched against a shared list of beacons
 * filled by cloud fetches, telemetry updates those entries once their device id is known, and a
 * counter limits how many cloud requests run at once.
 */
package dk.calvevo.estimotewrapper;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.api.EstimoteCloud;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.requirements.SystemRequirementsChecker;
import com.estimote.coresdk.common.requirements.SystemRequirementsHelper;
import com.estimote.coresdk.observation.region.RegionUtils;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.service.BeaconManager;
import com.unity3d.player.UnityPlayer;

import dk.calvevo.estimotewrapper.estimote.estimote_beacon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Fragment is used so that the Bluetooth enable request can be started with
 * startActivityForResult and its answer received in onActivityResult.
 */
public class wrapper_handler extends Fragment {

    public static final String TAG= "AWE_Estimote";
    /**
     * Shared list of beacons resolved through the cloud. Entries are only appended in the fetch
     * success callback and are never removed here, while the ranging and telemetry listeners read
     * the list.
     */
    private static List<estimote_beacon> beacons = new ArrayList<>();
    /**
     * Built in initializeCloudApp from the proximity UUID, with null major and minor, so ranging
     * covers every major/minor pair under that UUID.
     */
    private static BeaconRegion ALL_ESTIMOTE_BEACONS;

    static BeaconManager beaconManager;

    /**
     * Request code that onActivityResult checks to recognise the answer to the enable-Bluetooth
     * prompt.
     */
    private static final Integer  REQUEST_ENABLE_BT=1;
    static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    static boolean hasBluetooth = mBluetoothAdapter == null;
    static boolean btEnabled = false;
    static boolean activityAdded = false;
    /**
     * Fragment created by initialize; the prompt path of checkBT starts its activity through this
     * instance, so initialize has to run first.
     */
    public static wrapper_handler estimoteInstance;
    /**
     * Both name fields receive the same value in initialize; the back-stack listener reads
     * gameObjectNameString and the other callbacks read gameObjectName.
     */
    static String gameObjectName;
    private static String gameObjectNameString;

    private static Activity activity;
    private static Context context;

    private static boolean initializedCloud;
    private static boolean promptBT;

    /**
     * addingBeacon is set while a cloud callback appends to beacons, and the listeners skip
     * reading the list while it is set; parsingBeacons is set while a listener iterates the list,
     * and the append spins until it clears.
     */
    private static boolean addingBeacon = false;
    private static boolean parsingBeacons = false;
    /**
     * Number of cloud requests in flight: raised before each fetch, lowered in both success and
     * failure, and new fetches start only while it is below 5.
     */
    private static Integer connections = 0;

    static Bundle savedInstance;
    /**
     * Defaults that initialize replaces; startScanning passes both to setForegroundScanPeriod.
     */
    private static Integer scanPeriodMillis = 1000;
    private static Integer waitTimeMillis = 0;
    /**
     * Ensures telemetry discovery is started only once per scan session; stopScanning resets it.
     */
    private static boolean startedTelemetryScan = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across activity recreation, so the static estimoteInstance
        // still refers to the attached fragment.
        setRetainInstance(true);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        hasBluetooth = mBluetoothAdapter == null;
        savedInstance = savedInstanceState;

    }

    /**
     * Reports through BTCallback: "true" when the adapter is on, "BT Off" when it is off and
     * prompting is not allowed. When prompting is allowed it sends nothing here; the system enable
     * dialog is opened and the outcome arrives in onActivityResult. Without an activity it only
     * logs.
     */
    public static void checkBT(boolean allowPrompt) {
        if (activity != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                if (allowPrompt) {
                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    estimoteInstance.startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);

                } else {
                    UnityPlayer.UnitySendMessage(gameObjectName, "BTCallback", "BT Off");
                }
            }
            else if (mBluetoothAdapter.isEnabled()){
                btEnabled = true;
                UnityPlayer.UnitySendMessage(gameObjectName, "BTCallback", "true");
            }
        }
        else
            Log.e(TAG, "No activity attached");
    }
    /**
     * Acts only on the enable request coming back with RESULT_OK, so nothing reaches Unity if the
     * user declines. Both branches read isEnabled again and send "true" only when the adapter is
     * actually on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(activity != null && context != null){
            if(requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK){
                if(!mBluetoothAdapter.enable()){
                    btEnabled = mBluetoothAdapter.isEnabled();
                    if (btEnabled) {
                        UnityPlayer.UnitySendMessage(gameObjectName, "BTCallback", "true");
                    }
                }else{
                    // Wait until the adapter has finished turning on
                    while (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                    }
                    btEnabled = mBluetoothAdapter.isEnabled();
                   if (btEnabled) {
                       UnityPlayer.UnitySendMessage(gameObjectName, "BTCallback", "true");
                   }
            }
            }
        }


    }
    SystemRequirementsChecker.Callback sysReqCallback;

    /**
     * scanMillis and waitMillis are stored for startScanning. The fragment is added to
     * UnityPlayer.currentActivity's fragment manager rather than to the activity passed in. A
     * NullPointerException during setup is reported to Unity as "Null PTR Exception" instead of
     * being thrown.
     */
    public static void initialize(Context context, Activity activity, String _gameObjectName,boolean prompt, int scanMillis, int waitMillis) {
        gameObjectNameString = _gameObjectName;
         promptBT= prompt;
            scanPeriodMillis = scanMillis;
            waitTimeMillis = waitMillis;
        try {
            wrapper_handler.activity = activity;
            wrapper_handler.context = context;

            // Each call creates a new fragment and registers one more back-stack listener, so
            // after repeated calls every registered listener reports on each back-stack change.
            wrapper_handler.estimoteInstance = new wrapper_handler();
            gameObjectName = _gameObjectName;
            FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(wrapper_handler.estimoteInstance, TAG);
            // Because the transaction is added to the back stack, committing it triggers this
            // listener. This is where the Bluetooth check runs and initialization is reported. Any
            // later back-stack change repeats both while the fragment is attached; once back has
            // removed it, Unity is told so instead.
            fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (UnityPlayer.currentActivity.getFragmentManager() != null && wrapper_handler.activity != null && wrapper_handler.context != null && estimoteInstance != null && estimoteInstance.isAdded()) {
                        checkBT(promptBT);
                        UnityPlayer.UnitySendMessage(gameObjectNameString, "InitializationCallback", "Initialized");
                    }
                    else{
                        UnityPlayer.UnitySendMessage(gameObjectNameString, "InitializationCallback", "Fragment not attached to Activity");
                    }
                }
            });
            fragmentTransaction.addToBackStack(null);
            // commit is carried out later on the main thread, so the fragment is added by the time
            // the back-stack listener runs and isAdded is true there.
            fragmentTransaction.commit();

        } catch (NullPointerException e) {
            e.printStackTrace();
            UnityPlayer.UnitySendMessage(_gameObjectName, "InitializationCallback", "Null PTR Exception");
        }

    }

    private static String lastCloudError;
    /**
     * Requires initialize to have stored an activity; otherwise only "No activity" is sent.
     * proximityUUID must be in standard UUID text form, or UUID.fromString throws
     * IllegalArgumentException to the caller.
     */
    public static void initializeCloudApp(String appID, String appToken, boolean isBackground, String proximityUUID) {
        if(activity == null) {
            UnityPlayer.UnitySendMessage(gameObjectName, "CloudInitializationCallback", "No activity");
        }
        else {
            EstimoteSDK.initialize(context, appID, appToken);
            EstimoteSDK.enableDebugLogging(isBackground);
            ALL_ESTIMOTE_BEACONS = new BeaconRegion("rid", UUID.fromString(proximityUUID),
                    null, null);


            // Each failed requirement sends its own message, so Unity can receive several in a
            // row. Missing location permission can be reported twice, the second time when no
            // rationale should be shown.
            if (!SystemRequirementsHelper.checkAllPermissions(context)) {
                if (!SystemRequirementsHelper.hasAnyLocationPermission(context)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "CloudInitializationCallback", "Missing location permissions");
                }
                if (!SystemRequirementsHelper.isBluetoothEnabled(context)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "CloudInitializationCallback", "BT not enabled");
                }
                if (!SystemRequirementsHelper.isBluetoothLeAvailable(context)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "CloudInitializationCallback", "BLE not available");
                }
                if (!SystemRequirementsHelper.isForegroundApp(context)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "CloudInitializationCallback", "Is Background app");
                }
                if (!SystemRequirementsHelper.isLocationServiceForBluetoothLeEnabled(context)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "CloudInitializationCallback", "Location Services for BLE not enabled");
                }
                if (!SystemRequirementsHelper.hasAnyLocationPermission(context) && !SystemRequirementsHelper.shouldShowCoarseLocationRequestPermissionRationale(activity)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "CloudInitializationCallback", "Missing location permissions");
                }
            }
            // Sent even after requirement failures, and the manager below is created either way.
            UnityPlayer.UnitySendMessage(gameObjectName, "CloudInitializationCallback", "Initialized");

            // startScanning and stopScanning dereference this manager, so they can only be called
            // after initializeCloudApp.
            beaconManager = new BeaconManager(context);

            initializedCloud = true;
        }

    }

    public static void startScanning() {
        // The scan period is set before connecting so ranging starts with the configured timing.
        beaconManager.setForegroundScanPeriod(scanPeriodMillis,waitTimeMillis);

        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                beaconManager.startRanging(ALL_ESTIMOTE_BEACONS);
                // Beacons resolved before a stopScanning get their telemetry again.
                if (!beacons.isEmpty() && !startedTelemetryScan) {
                    startedTelemetryScan = true;
                    beaconManager.startTelemetryDiscovery();
                }
            }
        });
        beaconManager.setRangingListener(new BeaconManager.BeaconRangingListener() {
            @Override
            public void onBeaconsDiscovered(final BeaconRegion region, final List<Beacon> list) {
                // Accumulates one ";"-terminated record for each ranged beacon and is sent once
                // per callback; an empty result list sends an empty string. For example, one known
                // and one unknown beacon give "Name:Desk|MAC:...;Name:|MAC:...;".
                String returnText = "";
                for (Beacon beacon : list)
                {
                    boolean add = true;
                    // While a beacon is being appended, matching is skipped, so add stays true and
                    // the beacon gets the blank record and may start another fetch.
                    if (!addingBeacon)
                    {
                        parsingBeacons = true;
                        for (estimote_beacon knownBeacon : beacons)
                        {
                            // Known beacons are matched on major and minor, as the cloud fetch and
                            // the telemetry listener identify them.
                            if (knownBeacon.getMinor().equals(beacon.getMinor()) && knownBeacon.getMajor().equals(beacon.getMajor()))
                            {
                                // The MAC is copied from ranging only while the stored entry still
                                // lacks a MAC or a device id.
                                if ( knownBeacon.getMacAddress() == null || knownBeacon.getDeviceId() == null)
                                {
                                    knownBeacon.setMacAddress(beacon.getMacAddress());
                                }
                                add = false;
                                // Record format is "Key:value" fields joined by "|" and ended by
                                // ";". Color, BatLife and the telemetry fields are those stored on
                                // the beacon, null until they arrive.
                                returnText += "Name:" + knownBeacon.getName() + "|MAC:" +  beacon.getMacAddress().toString() + "|UUID:" + beacon.getProximityUUID().toString() + "|Major:" + beacon.getMajor() + "|Minor:" + beacon.getMinor() + "|RSSI:" + beacon.getRssi() + "|MP:" + beacon.getMeasuredPower() + "|Dist:" + RegionUtils.computeAccuracy(beacon) + "|Color:" + knownBeacon.getColor() + "|BatLife:" + knownBeacon.getBatLife() + "|Acc:" + knownBeacon.getAcc() + "|Mag:" + knownBeacon.getMag() + "|Pressure:" + knownBeacon.getPressure() + "|Light:" + knownBeacon.getLight() + "|Temp:" + knownBeacon.getTemp() + ";";
                                break;
                            }
                        }
                        parsingBeacons = false;
                    }
                    if (add)
                    {
                        // With seven unknown beacons in one callback and nothing in flight, the
                        // first five start fetches and the other two are reported blank. They are
                        // fetched on a later callback once the counter drops. A beacon stays
                        // unknown until its fetch succeeds, so later callbacks can start more
                        // fetches for it, and each success appends its own entry.
                        if (connections< 5)
                        {
                            connections++;
                            EstimoteCloud.getInstance().fetchBeaconDetails(beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor(),
                                    new CloudCallback<BeaconInfo>() {
                                        @Override
                                        public void success(BeaconInfo beaconInfo) {
                                            // Waits for a listener to finish iterating, then
                                            // raises addingBeacon so the listeners leave the list
                                            // alone during the append.
                                            while (parsingBeacons)
                                            ;
                                            addingBeacon = true;
                                            estimote_beacon tempBea = new estimote_beacon();
                                            tempBea.setName(beaconInfo.name);
                                            tempBea.setProximityUUID(beaconInfo.uuid);
                                            tempBea.setMajor(beaconInfo.major);
                                            tempBea.setMinor(beaconInfo.minor);

                                                // Missing cloud values fall back to Color.UNKNOWN
                                                // and 0.0 days, so the known-beacon record shows
                                                // these instead of null.
                                                if(beaconInfo.color != null) {
                                                    tempBea.setColor(beaconInfo.color);
                                                } else{
                                                    tempBea.setColor(Color.UNKNOWN);
                                                }

                                            if(beaconInfo.batteryLifeExpectancyInDays != null) {
                                                tempBea.setBatLife((double) beaconInfo.batteryLifeExpectancyInDays);
                                            }else {
                                                tempBea.setBatLife(0.0);
                                            }

                                            beacons.add(tempBea);
                                            addingBeacon = false;
                                            connections--;
                                            // Telemetry discovery is started after the first
                                            // successful fetch; for a later scan, the
                                            // service-ready callback in startScanning starts it
                                            // again.
                                            if (!startedTelemetryScan) {
                                                startedTelemetryScan = true;
                                                beaconManager.startTelemetryDiscovery();
                                            }

                                        }
                                        @Override
                                        public void failure(EstimoteCloudException e) {
                                            // Logs only when the error text differs from the
                                            // previous one, so the same failure repeated on every
                                            // ranging cycle is logged once.
                                            if (!e.toString().equals(lastCloudError)) {
                                                lastCloudError = e.toString();
                                                Log.e(TAG, "BEACON INFO ERROR: "+ lastCloudError);

                                            }
                                            // Lowering the counter on failure too keeps failed
                                            // requests from using up the five slots for good.
                                            connections--;
                                        }

                                    });
                        }
                        // Unknown beacons carry only the ranging data; name, color, battery and
                        // telemetry fields are left empty until a fetch succeeds.
                        returnText += "Name:|MAC:" +  beacon.getMacAddress() + "|UUID:" + beacon.getProximityUUID().toString() + "|Major:" + beacon.getMajor() + "|Minor:" + beacon.getMinor() + "|RSSI:" + beacon.getRssi() + "|MP:" + beacon.getMeasuredPower() + "|Dist:" + RegionUtils.computeAccuracy(beacon) + "|Color:" + "|BatLife:" + "|Acc:" +"|Mag:" + "|Pressure:" + "|Light:" + "|Temp:" + ";";
                    }

                }


                // Sent on every ranging callback, even when no beacons were seen.
                UnityPlayer.UnitySendMessage(gameObjectName, "ScanListenerCallback", returnText);


            }
        });
        beaconManager.setTelemetryListener(new BeaconManager.TelemetryListener() {
            @Override
            public void onTelemetriesFound(List<EstimoteTelemetry> telemetries) {
                // Telemetry is ignored until at least one beacon has been resolved, because it can
                // only be attached to known entries.
                if (beacons.size() >0) {
                    for (EstimoteTelemetry telemetry : telemetries) {
                        DeviceId deviceID = telemetry.deviceId;
                        if (!addingBeacon)
                        {
                            parsingBeacons = true;
                            for (estimote_beacon bea : beacons) {
                                // For a known beacon without a device id, the telemetry's device
                                // is looked up. On success, every known beacon whose major and
                                // minor, compared as strings, match one of that device's iBeacon
                                // advertisers gets the device identifier. This links telemetry to
                                // beacons matched by major and minor.
                                if (bea.getDeviceId() == null) {
                                    if (connections < 5) {
                                        connections++;
                                        EstimoteCloud.getInstance().fetchDeviceDetails(telemetry.deviceId, new CloudCallback<Device>() {
                                            @Override
                                            public void success(Device device) {
                                                for (Device.BeaconAdvertiser advertiser : device.settings.advertisers.iBeacon) {
                                                    for (estimote_beacon b : beacons) {
                                                        if (b.getMinor().toString().equals(advertiser.minor.toString()) && b.getMajor().toString().equals(advertiser.major.toString())) {
                                                            b.setDeviceId(device.identifier);
                                                        }
                                                    }
                                                }
                                                connections--;
                                            }

                                            @Override
                                            public void failure(EstimoteCloudException e) {
                                                connections--;

                                            }
                                        });
                                    }
                                }
                                // Telemetry is copied only onto the entry whose device id has the
                                // same hex string. Packets arriving before the id is resolved are
                                // dropped, and a later packet fills the values. The loop stops at
                                // the first match.
                                if (bea.getDeviceId() != null && bea.getDeviceId().toHexString().equals( deviceID.toHexString()) )
                                {
                                    bea.setAcc(telemetry.accelerometer);
                                    bea.setMag(telemetry.magnetometer);
                                    bea.setPressure(telemetry.pressure);
                                    bea.setLight(telemetry.ambientLight);
                                    bea.setTemp(telemetry.temperature);
                                    break;
                                }
                            }

                            parsingBeacons = false;
                        }
                    }
                }

            }
        });


    }
    /**
     * Connecting again runs the stop calls once the service is ready, then the service is
     * released; startScanning connects anew. Resetting the flag lets the next scan restart
     * telemetry discovery.
     */
    public static void stopScanning()
    {
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                beaconManager.stopRanging(ALL_ESTIMOTE_BEACONS);
                beaconManager.stopTelemetryDiscovery();
                startedTelemetryScan = false;
                beaconManager.disconnect();
            }
        });

    }

}
