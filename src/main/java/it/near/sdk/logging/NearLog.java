/*
 * Static debug and verbose logging that passes tag and message on to android.util.Log.
 */
package it.near.sdk.logging;

import android.util.Log;

/**
 * SDK logging, through android.util.Log.
 */
public class NearLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
