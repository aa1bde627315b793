/*
 * Stand-in for the MiPush SDK, a push service that is not rebuilt here: only the members this app
 * calls. Registration and alias calls are recorded in memory and nothing is sent. The README names it.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MiPushClient {

    private static String regId;
    private static final Set<String> aliases = new LinkedHashSet<>();

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        regId = context.getPackageName() + ":" + appId;
    }

    /**
     * The registration of this process, or null before registerPush.
     */
    public static synchronized String getRegId(Context context) {
        return regId;
    }

    public static synchronized void setAlias(Context context, String alias, String category) {
        if (alias != null) {
            aliases.add(alias);
        }
    }

    public static synchronized void unsetAlias(Context context, String alias, String category) {
        aliases.remove(alias);
    }

    public static synchronized List<String> getAllAlias(Context context) {
        return new ArrayList<>(aliases);
    }
}
