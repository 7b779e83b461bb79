// The example start: it does Unity's part for the plugin, which Unity can't here, and no more.
// Run by `mvn -q test -Dtest=UnityHostExample`; the UnityPlayer stand-in prints every message that
// Unity gets. -Duuid=UUID ranges another region, -Destimote.data=FILE points the stubs at other data.
package dk.calvevo.estimotewrapper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Robolectric supplies the Android framework, so the plugin runs on the JVM with a simulated
 * activity, Bluetooth adapter and main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plugin reads the activity from here; without it, initialize reports a null pointer
        // instead of initializing.
        UnityPlayer.currentActivity = activity;
        // The user grants location; Bluetooth's own permissions come with the install.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);

        // Game object BeaconReceiver gets every callback, and true lets the plugin ask to enable
        // Bluetooth when it is off.
        wrapper_handler.initialize(activity, activity, "BeaconReceiver", true, 1000, 0);
        // Runs the work that initialize posted to the main looper, which starts the enable request
        // taken below.
        shadowOf(getMainLooper()).idle();
        // The user accepts the Bluetooth enable request that the plugin started.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        // With -Duuid set, beacons of other UUIDs in the data file fall outside the ranged region
        // and are never reported.
        wrapper_handler.initializeCloudApp("app-id", "app-token", false,
                System.getProperty("uuid", "1a8e0282-43d5-4fbe-948c-61463c97d23e"));
        wrapper_handler.startScanning();
        // Five seconds of looper time pass at once, running each ranging cycle that falls due, so
        // scan reports print without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        wrapper_handler.stopScanning();
        // Lets the stop take effect before the run ends.
        shadowOf(getMainLooper()).idle();
    }
}
