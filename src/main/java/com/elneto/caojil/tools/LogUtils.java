/*
 * Logs debug text under one fixed tag; a null message prints as "null".
 */
package com.elneto.caojil.tools;

import android.util.Log;

/**
 * 调试日志
 */
public class LogUtils {

    private static final String TAG = "CitySafeDefender";

    public static void debugPrint(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
