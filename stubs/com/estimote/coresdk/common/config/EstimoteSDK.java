// Part of the stand-in for the Estimote Android SDK (see README): keeps the app's cloud credentials
// and the logging choice.
package com.estimote.coresdk.common.config;

import android.content.Context;

public class EstimoteSDK {
    static Context applicationContext;
    static String appId;
    static String appToken;
    static boolean debugLogging;

    public static void initialize(Context context, String appId, String appToken) {
        EstimoteSDK.applicationContext = context.getApplicationContext();
        EstimoteSDK.appId = appId;
        EstimoteSDK.appToken = appToken;
    }

    /**
     * Only stores the flag, and nothing here logs, unlike the SDK, where this turns on its debug
     * output.
     */
    public static void enableDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }
}
