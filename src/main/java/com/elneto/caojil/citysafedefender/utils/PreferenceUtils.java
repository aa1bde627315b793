package com.elneto.caojil.citysafedefender.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户设置：消息推送开关、当前选择的车辆
 */
public class PreferenceUtils {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Push is on until the user turns it off in the settings.
     */
    public static boolean getIsMessagePushEnabled(Context context) {
        return getPreferences(context).getBoolean("message_push_enabled", true);
    }

    public static void setIsMessagePushEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean("message_push_enabled", enabled).apply();
    }

    /**
     * The regiId of the bike chosen last, or null when none was chosen.
     */
    public static String getSelectedBicycle(Context context) {
        return getPreferences(context).getString("selected_bicycle", null);
    }

    public static void saveSelectedBicycle(Context context, String regiId) {
        getPreferences(context).edit().putString("selected_bicycle", regiId).apply();
    }
}
