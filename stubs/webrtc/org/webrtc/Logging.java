package org.webrtc;

import android.util.Log;

/**
 * Stand-in for WebRTC's Logging, which no reachable registry serves for Android: d(tag, message)
 * writes to the device log through android.util.Log, where VCXLogsUtil finds it by LogId.
 */
public class Logging {
    public static void d(String tag, String message) {
        // A null tag is logged as "null" here, whereas WebRTC's Logging throws on null tags.
        Log.d(String.valueOf(tag), message);
    }
}
