/*
 * Stand-in for the MiPush SDK, a push service that is not rebuilt here: only the members this app
 * calls. Registration and alias calls are recorded in memory and nothing is sent. The README names it.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    private static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface loggerInterface) {
        logger = loggerInterface;
    }
}
