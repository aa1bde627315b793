/*
 * Starts process-wide services when the app process is created. The map SDK and the x library are
 * started in every process, push registration happens only in the main process, and messages from
 * the push library's logger are sent to Logcat. Four table definitions are passed to the shared
 * DatabaseManager. isMainProcess matches the running-process list against this process id and the
 * package name, so extra processes of the same app skip push registration.
 */
package com.elneto.caojil.citysafedefender;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.elneto.caojil.citysafedefender.database.BicycleTable;
import com.elneto.caojil.citysafedefender.database.MessageTable;
import com.elneto.caojil.citysafedefender.database.TrackTable;
import com.elneto.caojil.citysafedefender.database.UserHeadImageTable;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.tools.database.DatabaseManager;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

import org.xutils.x;

public class CitySafeDefenderApplication extends Application {

    /**
     * Returns true only when a running-process entry has this pid and a process name equal to the
     * package name. The default app process is named after the package, while extra processes
     * carry a suffix, so those get false.
     */
    private boolean isMainProcess() {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) getSystemService
                (Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        String packageName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
            if (info.pid == myPid && packageName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SDKInitializer.initialize(this);
        x.Ext.init(this);
        // Push registration is limited to the main process so it happens once per app start
        // instead of once per process.
        if(isMainProcess())
        {
            LogUtils.debugPrint("shouldInit======");
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        }
        // setTag ignores its argument, so every forwarded push-library message is logged under
        // this class's name.
        Logger.setLogger(this, new LoggerInterface() {
            @Override
            public void setTag(String tag) {

            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(CitySafeDefenderApplication.class.getName(), content, t);
            }

            @Override
            public void log(String content) {
                Log.d(CitySafeDefenderApplication.class.getName(), content);
            }
        });
        // Application.onCreate runs before any activity, so the four tables reach the
        // DatabaseManager singleton before screens use the database.
        DatabaseManager.getInstance(this).manageTable(MessageTable.getTable());
        DatabaseManager.getInstance(this).manageTable(BicycleTable.getTable());
        DatabaseManager.getInstance(this).manageTable(TrackTable.getTable());
        DatabaseManager.getInstance(this).manageTable(UserHeadImageTable.getTable());
    }
}
