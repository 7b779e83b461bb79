/*
 * Drives wrapper_handler's static API as Unity would and checks the exact messages, in order, that
 * the UnityPlayer class records. Robolectric shadows set Bluetooth, permissions, system features
 * and activity results, while beacons, cloud records and telemetry come from a data file that
 * useData can swap through the estimote.data property. Time passes only by idling the main looper,
 * so every cycle and cloud answer is deterministic. freshPlugin resets the plugin's statics by
 * reflection before each test, because the class is loaded once for the whole run.
 */
package dk.calvevo.estimotewrapper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import dk.calvevo.estimotewrapper.estimote.estimote_beacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WrapperHandlerTest {
    /**
     * Must match the beacons in stubs/estimote.txt, since the region filters by UUID and other
     * beacons would never appear in a scan record.
     */
    private static final String UUID = "1a8e0282-43d5-4fbe-948c-61463c97d23e";
    private Activity activity;

    /** wrapper_handler keeps its state in statics, which outlive a test: each test starts as a fresh load. */
    @Before
    public void freshPlugin() throws Exception {
        // The names must match wrapper_handler's private static fields exactly; a rename there
        // makes getDeclaredField throw NoSuchFieldException here.
        for (String name : new String[] {"activity", "context"}) {
            field(name).set(null, null);
        }
        field("connections").set(null, 0);
        field("startedTelemetryScan").set(null, false);
        // Cleared in place: the list object itself is kept, and only its contents from an earlier
        // test are dropped.
        beacons().clear();
        // Without the property the data is read from stubs/estimote.txt; a test that calls useData
        // sets it again.
        System.clearProperty("estimote.data");
        // The list is static and shared by all tests, so earlier messages would break the
        // exact-list assertions.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void initializeChecksBluetoothThenReportsInitialized() {
        initialize(true, false);
        assertEquals(List.of("R.BTCallback: true", "R.InitializationCallback: Initialized"), UnityPlayer.messages);
    }

    @Test
    public void initializeWithoutCurrentActivityReportsNullPointer() {
        UnityPlayer.currentActivity = null;
        // A fresh activity is passed in directly, yet the plugin still fails, which shows that it
        // reads UnityPlayer.currentActivity.
        wrapper_handler.initialize(activity, activity, "R", false, 1000, 0);
        assertEquals(List.of("R.InitializationCallback: Null PTR Exception"), UnityPlayer.messages);
    }

    @Test
    public void bluetoothOffWithoutPromptReportsBtOff() {
        initialize(false, false);
        assertEquals(List.of("R.BTCallback: BT Off", "R.InitializationCallback: Initialized"), UnityPlayer.messages);
    }

    @Test
    public void bluetoothOffWithPromptAcceptedTurnsItOn() {
        initialize(false, true);
        // The plugin asked for Bluetooth through startActivityForResult, so the request appears
        // here with the enable action.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Only the message that answers the activity result is checked.
        UnityPlayer.messages.clear();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("R.BTCallback: true"), UnityPlayer.messages);
        // The adapter is on because the plugin enabled it after RESULT_OK, not because the test
        // did.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void backAfterInitializeReportsTheFragmentDetachedAndPromptsNothing() {
        initialize(false, true);
        shadowOf(activity).getNextStartedActivityForResult();
        UnityPlayer.messages.clear();
        // What the back key does to the fragment added by initialize.
        activity.getFragmentManager().popBackStackImmediate();
        assertEquals(List.of("R.InitializationCallback: Fragment not attached to Activity"), UnityPlayer.messages);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void beforeInitializeNothingRuns() {
        // Before initialize, checkBT neither sends a message nor starts a request.
        wrapper_handler.checkBT(true);
        assertEquals(List.of(), UnityPlayer.messages);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        wrapper_handler.initializeCloudApp("app-id", "app-token", false, UUID);
        assertEquals(1, UnityPlayer.messages.size());
        // No game object has been named yet, so only the end of the message is checked.
        assertTrue(UnityPlayer.messages.get(0).endsWith(".CloudInitializationCallback: No activity"));
    }

    @Test
    public void initializeCloudAppWithEveryRequirementMetReportsInitialized() {
        initializeCloudApp();
        assertEquals(List.of("R.CloudInitializationCallback: Initialized"), UnityPlayer.messages);
    }

    @Test
    public void initializeCloudAppReportsEachMissingRequirementBeforeInitialized() {
        // No permission is granted and Bluetooth stays off, so both are reported in this order and
        // initialization still finishes.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        initialize(false, false);
        UnityPlayer.messages.clear();
        wrapper_handler.initializeCloudApp("app-id", "app-token", false, UUID);
        assertEquals(List.of("R.CloudInitializationCallback: Missing location permissions", "R.CloudInitializationCallback: BT not enabled",
                "R.CloudInitializationCallback: Initialized"), UnityPlayer.messages);
    }

    @Test
    public void scanningReportsEachBeaconAndResolvesKnownOnesThroughTheCloud() {
        startScanning();
        // Several cycles pass: the first hears the beacons and asks the cloud, and later ones
        // report what the cloud and the telemetry listener answered.
        idleSeconds(4);
        String records = lastScan();
        // The first beacon carries its cloud values and the telemetry of its device, which the
        // telemetry listener learnt from the cloud; the second has no colour or battery life there.
        assertTrue(records, records.startsWith("Name:Entrance|MAC:D0:01:00:00:00:01|UUID:" + UUID + "|Major:1|Minor:1|RSSI:-70|MP:-74|Dist:0.63"));
        assertTrue(records, records.contains("|Color:BLUE|BatLife:730.0|Acc:0.0,0.0,-1.0|Mag:12.5,-3.0,40.25|Pressure:1013.25|Light:320.0|Temp:21.5;"));
        assertTrue(records, records.contains(";Name:Kitchen|MAC:D0:01:00:00:00:02|"));
        // Where the cloud has no colour or battery life they come out as UNKNOWN and 0.0, and with
        // no telemetry for the device the readings print as null.
        assertTrue(records, records.contains("|Color:UNKNOWN|BatLife:0.0|Acc:null|Mag:null|Pressure:null|Light:null|Temp:null;"));
        // The cloud doesn't know the third beacon: it is still reported, with an empty Name.
        assertTrue(records, records.endsWith(";Name:|MAC:D0:01:00:00:00:03|UUID:" + UUID
                + "|Major:1|Minor:3|RSSI:-90|MP:-74|Dist:6.309573444801933|Color:|BatLife:|Acc:|Mag:|Pressure:|Light:|Temp:;"));
    }

    @Test
    public void beaconsSharingAMinorAreToldApartByMajor() throws Exception {
        // Both beacons have minor 1 and differ only in major; a dash in a cloud record leaves
        // colour or battery life absent.
        useData("beacon " + UUID + " 1 1 M1 -70 -74\nbeacon " + UUID + " 2 1 M2 -70 -74\n"
                + "cloud " + UUID + " 1 1 A - -\ncloud " + UUID + " 2 1 B - -\n");
        startScanning();
        idleSeconds(3);
        // Each name must land on the beacon whose major matches, so a lookup by minor alone would
        // swap or repeat them.
        assertTrue(lastScan(), lastScan().startsWith("Name:A|MAC:M1|") && lastScan().contains(";Name:B|MAC:M2|"));
    }

    @Test
    public void stopScanningEndsTheScanReports() {
        startScanning();
        idleSeconds(2);
        wrapper_handler.stopScanning();
        shadowOf(getMainLooper()).idle();
        UnityPlayer.messages.clear();
        // Three more cycles pass after the stop, and none of them may send a message.
        idleSeconds(3);
        assertEquals(List.of(), UnityPlayer.messages);
    }

    @Test
    public void scanningAgainAfterStopTakesFreshTelemetry() throws Exception {
        // Device d1 advertises major 1 minor 1, which ties its telemetry to beacon A.
        String beacon = "beacon " + UUID + " 1 1 M1 -70 -74\ncloud " + UUID + " 1 1 A - -\ndevice d1 1 1\n";
        useData(beacon + "telemetry d1 0,0,1 0,0,1 1000 300 20\n");
        startScanning();
        idleSeconds(4);
        wrapper_handler.stopScanning();
        shadowOf(getMainLooper()).idle();
        // Only the temperature changes, so seeing 25.0 proves the second scan did not keep the
        // 20.0 from the first.
        useData(beacon + "telemetry d1 0,0,1 0,0,1 1000 300 25\n");
        wrapper_handler.startScanning();
        idleSeconds(3);
        assertTrue(lastScan(), lastScan().endsWith("|Temp:25.0;"));
    }

    @Test
    public void atMostFiveCloudRequestsAreInFlight() throws Exception {
        StringBuilder data = new StringBuilder();
        // Six beacons, each known to the cloud under its own name B1 to B6.
        for (int minor = 1; minor <= 6; minor++) {
            data.append("beacon " + UUID + " 1 " + minor + " M" + minor + " -70 -74\n");
            data.append("cloud " + UUID + " 1 " + minor + " B" + minor + " - -\n");
        }
        useData(data.toString());
        startScanning();
        idleSeconds(2);
        // The first scan fetched five beacons; the sixth waits for the second scan.
        String records = lastScan();
        // B5 is already named while M6 still has an empty name, so at most five lookups were made
        // in the first cycle.
        assertTrue(records, records.contains(";Name:B5|MAC:M5|") && records.contains(";Name:|MAC:M6|"));
    }

    /**
     * Sets the adapter state, initializes with game object R and an unchanging 1000 and 0, then
     * idles so the work posted by initialize runs.
     */
    private void initialize(boolean bluetoothOn, boolean prompt) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        wrapper_handler.initialize(activity, activity, "R", prompt, 1000, 0);
        shadowOf(getMainLooper()).idle();
    }

    private void grantPermissions(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Everything granted and on, as in the README's example, then the cloud app initialized. */
    private void initializeCloudApp() {
        grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        initialize(true, false);
        UnityPlayer.messages.clear();
        wrapper_handler.initializeCloudApp("app-id", "app-token", false, UUID);
    }

    /**
     * Clears the messages so that a test sees only what the scan itself sends.
     */
    private void startScanning() {
        initializeCloudApp();
        wrapper_handler.startScanning();
        UnityPlayer.messages.clear();
    }

    private void idleSeconds(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The newest message must be a scan report; its records are split by semicolons and their
     * fields by bars.
     */
    private String lastScan() {
        String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertTrue(last, last.startsWith("R.ScanListenerCallback: "));
        return last.substring("R.ScanListenerCallback: ".length());
    }

    /**
     * The stubs read the property at every call, so swapping the data mid-test takes effect at the
     * next cycle or cloud request.
     */
    private void useData(String data) throws Exception {
        File file = File.createTempFile("estimote", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), data);
        System.setProperty("estimote.data", file.getPath());
    }

    private static Field field(String name) throws Exception {
        Field field = wrapper_handler.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The cast is unchecked because reflection returns Object; the field must hold estimote_beacon
     * elements.
     */
    @SuppressWarnings("unchecked")
    private static List<estimote_beacon> beacons() throws Exception {
        return (List<estimote_beacon>) field("beacons").get(null);
    }
}
