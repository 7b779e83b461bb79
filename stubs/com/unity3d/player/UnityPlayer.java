// Stand-in for Unity's com.unity3d.player.UnityPlayer: Unity is the host engine and is not rebuilt
// here. It holds the current activity and prints and keeps each message that the plugin sends.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Every message sent, as "gameObject.method: message", for the example and the tests. */
    public static final List<String> messages = new ArrayList<>();

    /**
     * Nothing receives it here, while Unity calls that method on that game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        System.out.println(line);
        messages.add(line);
    }
}
