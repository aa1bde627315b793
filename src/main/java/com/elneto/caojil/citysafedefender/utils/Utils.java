/*
 * Extends the tools package's Utils with an app update check that reads the server's version
 * record and, when that version is newer, offers the download in a CustomAlertDialog and reports
 * the outcome through CheckUpdateCallback. The network answer is moved to the main looper before
 * any callback runs or the dialog is shown. Smaller helpers copy an asset to disk, hide the
 * navigation bar, read the installed versionCode, measure text and find the month's start.
 */
package com.elneto.caojil.citysafedefender.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.AppVersionEntity;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.widget.CustomAlertDialog;
import com.elneto.caojil.tools.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * The app's utilities: those of the tools package, plus the update check and a few helpers.
 */
public class Utils extends com.elneto.caojil.tools.Utils {

    /**
     * Adds onNeedUpdate to the base callback, whose onFinish carries one of the VERSION_CHECK_
     * codes; in checkUpdate onNeedUpdate always comes before onFinish.
     */
    public interface CheckUpdateCallback extends com.elneto.caojil.tools.Utils.CheckUpdateCallback {
        void onNeedUpdate(boolean needUpdate);
    }

    /**
     * Asks the server for the latest version and compares its versionNo with the installed
     * versionName. Up to date: onNeedUpdate(false), then onFinish(VERSION_CHECK_NO_UPDATE). Newer:
     * onNeedUpdate(true) and the update dialog, whose button opens the download url; a forced
     * update then ends with VERSION_CHECK_EXIT, an optional one with VERSION_CHECK_CONTINUE.
     * Errors call neither method. Callbacks run on the main thread.
     */
    public static void checkUpdate(final Context context, final CheckUpdateCallback callback) {
        // Bound to the main looper here so that the callbacks and the dialog, which needs the UI
        // thread, run there whatever thread HttpUtils answers on.
        final Handler handler = new Handler(Looper.getMainLooper());
        HttpUtils.get(ServerUrls.getInstance(context).getCheckUpdate(), new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String resultStr) {
                OperationResult result = JSON.parseObject(resultStr, OperationResult.class);
                // A null parse or any status other than OPERATION_STATUS_OK ends the check
                // silently, as onFail and onError below do.
                if (result == null || !OperationResult.OPERATION_STATUS_OK.equals(result.getOpStatus())) {
                    return;
                }
                // data holds the version record as JSON text, so it is parsed a second time.
                final AppVersionEntity version = JSON.parseObject(result.getData(), AppVersionEntity.class);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A missing record, or a compareVersion result of 0 or below for the
                        // server version against the local one, counts as up to date.
                        if (version == null || compareVersion(version.getVersionNo(), getLocalVersion(context)) <= 0) {
                            callback.onNeedUpdate(false);
                            callback.onFinish(VERSION_CHECK_NO_UPDATE);
                        } else {
                            callback.onNeedUpdate(true);
                            showUpdateDialog(context, version, callback);
                        }
                    }
                });
            }

            @Override
            public void onFail(int responseCode, String errorMessage) {
                LogUtils.debugPrint("checkUpdate===onFail==" + responseCode + " " + errorMessage);
            }

            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("checkUpdate===onError==" + e.getMessage());
            }
        });
    }

    private static void showUpdateDialog(final Context context, final AppVersionEntity version,
                                         final CheckUpdateCallback callback) {
        // Only a value equal to IS_FORCE_TRUE makes the update forced; anything else, null
        // included, is optional.
        final int result = AppVersionEntity.IS_FORCE_TRUE.equals(version.getIsForce())
                ? VERSION_CHECK_EXIT : VERSION_CHECK_CONTINUE;
        new CustomAlertDialog(context)
                .setTitle(context.getString(R.string.new_version_found) + " " + version.getVersionNo())
                .setMessage(TextUtils.isEmpty(version.getContent()) ? "" : version.getContent())
                .setButton(R.string.update_now)
                .setOnConfirmListener(new CustomAlertDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Without a url the button still closes the dialog and reports the result,
                        // but opens nothing.
                        if (!TextUtils.isEmpty(version.getUrl())) {
                            toActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(version.getUrl())));
                        }
                        // The same code reaches onFinish whether the user confirms or cancels, so
                        // a forced update yields VERSION_CHECK_EXIT even after the download page
                        // was opened.
                        callback.onFinish(result);
                    }

                    @Override
                    public void onCancel() {
                        callback.onFinish(result);
                    }
                })
                .show();
    }

    /**
     * Copies an asset to the path; a missing asset leaves no file.
     */
    public static void copyAssetToFile(Context context, String assetName, String filePath) {
        File file = new File(filePath);
        try (InputStream in = context.getAssets().open(assetName)) {
            // Folders are made only after the asset opened, since open throws for a missing asset
            // and everything here is skipped.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int length;
                // Copies in 8 KB chunks until read reports no more bytes.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the navigation bar until the user swipes it back.
     */
    public static void hideBottomUIMenu(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The installed versionCode, or 0 when the package cannot be read.
     */
    public static int getLocalVersionCode(Context context) {
        try {
            // Flags 0 asks only for the basic package info, which includes versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getTextWidth(Paint paint, String text) {
        // Rounded up so the width never falls short of the drawn text, e.g. 10.2 becomes 11.
        return (int) Math.ceil(paint.measureText(text));
    }

    /**
     * Midnight of the first day of the current month.
     */
    public static Calendar getCurrentMonthStart() {
        Calendar calendar = Calendar.getInstance();
        // Fields are set on a Calendar for now in the default time zone, so the 17th at 14:35:20.5
        // becomes the 1st at 00:00:00.000 of the same month and year.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
