/*
 * Stand-in for the Baidu map SDK, a map renderer and map service that is not rebuilt here: only
 * the members this app calls, keeping what it is given. The README names it.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
