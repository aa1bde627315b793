/*
 * Launches the splash and guide screens and checks which screen follows under each condition:
 * first launch, a recorded earlier launch, missing storage permissions, and optional or forced
 * updates. It judges each case by the intents started and the dialogs shown. The first test checks
 * the database tables and push registration that exist before any activity runs.
 */
package com.elneto.caojil.citysafedefender;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.elneto.caojil.citysafedefender.activity.GuideActivity;
import com.elneto.caojil.citysafedefender.activity.LoginActivity;
import com.elneto.caojil.citysafedefender.activity.SplashActivity;
import com.elneto.caojil.citysafedefender.widget.CustomAlertDialog;
import com.elneto.caojil.tools.database.DatabaseManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Application setup, the splash with its update check, the guide.
 */
public class StartTest extends AppTestBase {

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private void assertStarted(Class<?> expected, Intent intent) {
        // Fails with "nothing started" when no intent is left, before the class name is compared.
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void applicationCreatesTheFourTablesAndRegistersPush() {
        List<String> tables = new ArrayList<>();
        // Lists the table names in sqlite_master; the app's four tables must be among them, and
        // others may exist too.
        Cursor cursor = DatabaseManager.getInstance(app).getDatabase()
                .rawQuery("select name from sqlite_master where type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("message", "bicycle", "track_trip", "user_head_image")));
        assertNotNull(MiPushClient.getRegId(app));
    }

    @Test
    public void firstLaunchOpensTheGuideAfterTheDelayAndStoresTheStandbyHost() {
        SplashActivity splash = launch();
        waitFor("standby host", () -> app.getSharedPreferences("local_server_config", Context.MODE_PRIVATE)
                .getString("server_config_public_host", "").contains("127.0.0.2:" + server.getPort()));
        waitFor("update check", () -> server.requests().contains("/s/appversion/checkupdate/1"));
        // Nothing has started 2000 ms after those waits, but 1500 ms later the guide has, so the
        // delay ends in between; the splash then finishes.
        idleFor(2000);
        assertNull(nextStarted(splash));
        idleFor(1500);
        assertStarted(GuideActivity.class, nextStarted(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void skipOpensTheGuideAtOnce() {
        SplashActivity splash = launch();
        splash.findViewById(R.id.skip).performClick();
        idleFor(0);
        assertStarted(GuideActivity.class, nextStarted(splash));
        // 4000 ms covers the whole delay, so a timer left running would start a second activity
        // here.
        idleFor(4000);
        assertNull("the timer must not navigate again", nextStarted(splash));
    }

    @Test
    public void aLaterLaunchWithoutAccountGoesToLogin() {
        // isFirst set to false marks an earlier launch, and without an account the splash goes to
        // login.
        app.getSharedPreferences("default_set", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
        SplashActivity splash = launch();
        idleFor(3100);
        assertStarted(LoginActivity.class, nextStarted(splash));
    }

    @Test
    public void storageNeverAskedForIsAskedOfTheSystemOneAtATimeThenTheSplashMovesOn() {
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        setInstalledPermission(read, false);
        setInstalledPermission(write, false);
        SplashActivity splash = launch();
        idleFor(3100);
        // Permissions never asked for go to the system request, read first, instead of to a
        // settings dialog.
        assertNull("no settings dialog for what was never asked", ShadowDialog.getLatestDialog());
        assertEquals(read, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // a request cut short delivers empty arrays
        splash.onRequestPermissionsResult(SplashActivity.REQUEST_CODE_REQUEST_PERMISSION, new String[0], new int[0]);
        // Empty arrays must neither end the splash nor make it move on.
        assertFalse(splash.isFinishing());

        // Granting read leads to the request for write, and granting write lets the splash go on
        // to the guide.
        setInstalledPermission(read, true);
        splash.onRequestPermissionsResult(SplashActivity.REQUEST_CODE_REQUEST_PERMISSION, new String[]{read},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(write, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        setInstalledPermission(write, true);
        splash.onRequestPermissionsResult(SplashActivity.REQUEST_CODE_REQUEST_PERMISSION, new String[]{write},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertStarted(GuideActivity.class, nextStarted(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void optionalUpdateShowsTheDialogThenContinues() {
        // 1.2.0 is newer than the 1.0.0 the app shows, and no isForce is put here, so the dialog's
        // button lets the splash continue.
        server.data().getJSONObject("appVersion").put("versionNo", "1.2.0");
        SplashActivity splash = launch();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
        idleFor(5000);
        // While the dialog is open, 5000 ms pass without any start.
        assertNull("an update holds the timer", nextStarted(splash));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
        idleFor(0);
        // the latest start comes first
        assertStarted(GuideActivity.class, nextStarted(splash));
        // Under the guide's intent lies an ACTION_VIEW one, started by the dialog's button before
        // the guide.
        assertEquals(Intent.ACTION_VIEW, nextStarted(splash).getAction());
    }

    @Test
    public void forcedUpdateClosesTheSplash() {
        // With isForce "1", cancelling the dialog finishes the splash and starts nothing.
        server.data().getJSONObject("appVersion").fluentPut("versionNo", "1.0.1").put("isForce", "1");
        SplashActivity splash = launch();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
        ShadowDialog.getLatestDialog().cancel();
        idleFor(0);
        assertTrue(splash.isFinishing());
        assertNull(nextStarted(splash));
    }

    @Test
    public void guideFlingsToTheLastPageWhoseButtonOpensLoginAndRecordsTheFirstLaunch() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue("background-running prompt", ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.i_known).performClick();
        android.widget.ViewFlipper flipper = guide.findViewById(R.id.guid_viewflipper);
        // Each event pair moves 200 px to the left. A fling with x velocity -800 shows the next
        // page, and +800 with the events swapped shows the one before. Two forward flings reach
        // index 2, one back gives 1, and one more forward returns to the last page with
        // finish_guide.
        android.view.MotionEvent from = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 500, 500, 0);
        android.view.MotionEvent to = android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, 300, 500, 0);
        guide.onFling(from, to, -800, 0);
        guide.onFling(from, to, -800, 0);
        assertEquals(2, flipper.getDisplayedChild());
        guide.onFling(to, from, 800, 0);
        assertEquals(1, flipper.getDisplayedChild());
        guide.onFling(from, to, -800, 0);
        flipper.getCurrentView().findViewById(R.id.finish_guide).performClick();
        assertStarted(LoginActivity.class, nextStarted(guide));
        // Pressing the button stores isFirst as false and finishes the guide.
        assertFalse(app.getSharedPreferences("default_set", Context.MODE_PRIVATE).getBoolean("isFirst", true));
        assertTrue(guide.isFinishing());
    }
}
