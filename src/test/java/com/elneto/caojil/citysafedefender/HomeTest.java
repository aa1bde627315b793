/*
 * Drives MainActivity's home page for a signed-in owner against the stub server. Tests read or
 * edit the server's in-memory JSON (bikes, owners, blacklist), which changes what later answers
 * return. open signs in and builds the activity, and must run before text, mapCenter or
 * alarmDialog, which read the stored main. The tests then wait on view text or on server state.
 * They also count request paths in server.requests() to check polling, arming, alarming and
 * logout.
 */
package com.elneto.caojil.citysafedefender;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.elneto.caojil.citysafedefender.activity.LoginActivity;
import com.elneto.caojil.citysafedefender.activity.MainActivity;
import com.elneto.caojil.citysafedefender.activity.MyBikeActivity;
import com.elneto.caojil.citysafedefender.activity.NoNetworkActivity;
import com.elneto.caojil.citysafedefender.activity.UserAdviceActivity;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.BlackList;
import com.elneto.caojil.citysafedefender.utils.PreferenceUtils;
import com.elneto.caojil.citysafedefender.widget.CustomAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home page of a signed-in owner, through the stub server.
 */
public class HomeTest extends AppTestBase {

    /**
     * Set by open and reused by every helper that reads views.
     */
    private MainActivity main;

    private MainActivity open(String account) {
        signIn(account);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns the live JSON object from the server data, so edits to it change later answers. An
     * unknown regiId fails the test, and the message names that regiId.
     */
    private JSONObject bike(String regiId) {
        for (Object bike : server.data().getJSONArray("bikes")) {
            if (regiId.equals(((JSONObject) bike).getString("regiId"))) {
                return (JSONObject) bike;
            }
        }
        throw new AssertionError(regiId);
    }

    /**
     * The map's current target, which the locate buttons and polled positions move.
     */
    private LatLng mapCenter() {
        return ((MapView) main.findViewById(R.id.map)).getMap().getMapStatus().target;
    }

    private void waitForPlate(String plate) {
        waitFor("plate " + plate, () -> plate.equals(text(R.id.platno)));
    }

    @Test
    public void theActiveBikeIsShownAndItsPolledPositionCentersTheMap() {
        open("13800000001");
        // The first account signs in with bike r1 active, and the test waits until its plate is
        // shown.
        waitForPlate("泸A12345");
        assertEquals(main.getString(R.string.electromobile), text(R.id.bike_type));
        assertEquals("r1", PreferenceUtils.getSelectedBicycle(app));
        // Idling just over five seconds lets a position poll run; the map then centres on the
        // bike's reported coordinates.
        idleFor(5100);
        waitFor("bike marker", () -> new LatLng(28.8725, 105.4431).equals(mapCenter()));

        // Moves the bike on the server; fluentPut returns the object, so the second put chains
        // onto it.
        bike("r1").fluentPut("lat", "28.9000").put("lng", "105.5000");
        // In each round the test notes the poll count, idles past one interval, waits for the
        // count to grow and lets the answer settle.
        for (int round = 0; round < 5; round++) {
            int before = polls();
            idleFor(5100);
            waitFor("poll", () -> polls() > before);
            settle();
        }
        main.findViewById(R.id.locate_bike).performClick();
        assertEquals(new LatLng(28.9, 105.5), mapCenter());
        // The five rounds plus the early poll make about six requests. A cap of seven fails if
        // polls multiply from one round to the next.
        assertTrue("one poll a round, not a doubling chain: " + polls(), polls() <= 7);
    }

    /**
     * Counts requests whose path starts with the marker path for this bike's device number.
     */
    private int polls() {
        int polls = 0;
        for (String path : server.requests()) {
            polls += path.startsWith("/s/gprs/marker/860000000000001") ? 1 : 0;
        }
        return polls;
    }

    @Test
    public void theSavedChoiceWinsOverTheActiveBike() {
        // A saved choice of r2 made before opening wins over the active bike, so r2's plate and
        // its motorcycle type are shown.
        PreferenceUtils.saveSelectedBicycle(app, "r2");
        open("13800000001");
        waitForPlate("泸B54321");
        assertEquals(main.getString(R.string.motorcycle), text(R.id.bike_type));
    }

    @Test
    public void anOwnerWithoutBikesGetsTheBindNoteWhichOpensMyBikes() {
        // The second account has no bikes, so the bind note appears instead of a plate.
        open("13800000002");
        waitFor("bind note", () -> main.findViewById(R.id.layout_unbind_note).isShown());
        main.findViewById(R.id.bind_now).performClick();
        assertEquals(MyBikeActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // With no bike, locating gives a toast instead of moving the map.
        main.findViewById(R.id.locate_bike).performClick();
        assertEquals(main.getString(R.string.no_location_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void armingAndDisarmingGoThroughTheServer() {
        open("13800000001");
        waitForPlate("泸A12345");
        // The same button arms and disarms. Each wait checks the server flag and the note text
        // together, so the UI must follow the server's answer.
        main.findViewById(R.id.bike_operate).performClick();
        waitFor("armed", () -> bike("r1").getIntValue("isProtect") == 1
                && main.getString(R.string.bike_locked_note).equals(text(R.id.alarm_message_note)));
        main.findViewById(R.id.bike_operate).performClick();
        waitFor("disarmed", () -> bike("r1").getIntValue("isProtect") == 0
                && main.getString(R.string.bike_not_lock_alarm).equals(text(R.id.alarm_message_note)));
        TextView note = main.findViewById(R.id.alarm_message_note);
        idleFor(600);
        // The collapsed width is 40 dp in pixels; at density 1.5 that is 60 px. After the 600 ms
        // animation, the note must be at least that wide plus the width of its text.
        int collapsed = Math.round(40 * main.getResources().getDisplayMetrics().density);
        assertTrue("the note widens by its text", note.getWidth() >= collapsed + note.getPaint().measureText(note.getText().toString()));
        main.findViewById(R.id.alarm_message_note).performClick();
        // Clicking the note collapses it and clears its text.
        assertEquals("", text(R.id.alarm_message_note));
    }

    @Test
    public void aRefusedArmingLeavesTheBikeUnarmed() {
        open("13800000001");
        waitForPlate("泸A12345");
        // the bike has meanwhile passed to another owner, so the server refuses
        bike("r1").put("ownerId", "o2");
        main.findViewById(R.id.bike_operate).performClick();
        // The test waits for the protect request, then lets its answer settle.
        waitFor("the refusal", () -> server.requests().contains("/s/registation/protect"));
        settle();
        assertEquals(0, bike("r1").getIntValue("isProtect"));
        // Both the server flag and the in-memory selected bike must stay unarmed after the
        // refusal.
        assertEquals(0, BicycleList.getInstance().getSelectedBycle().getIsProtect());
    }

    @Test
    public void anOwnerAnswerWithoutDataLeavesTheHomePageAsItWas() {
        JSONArray owners = server.data().getJSONArray("owners");
        // Replaces the first owner with a copy whose clone throws. The owner-info answer then
        // comes back without data, and the page must keep its owner info null and stay open.
        owners.set(0, new JSONObject(owners.getJSONObject(0)) {
            @Override
            public JSONObject clone() {
                throw new IllegalStateException("数据库忙");
            }
        });
        open("13800000001");
        waitFor("owner answer", () -> server.requests().contains("/s/owner/ownerinfo"));
        settle();
        assertEquals(null, AuthorityState.getInstant(app).getOwnerInfo());
        assertFalse(main.isFinishing());
    }

    /**
     * Clicks the police button and returns the dialog it opens.
     */
    private Dialog alarmDialog() {
        main.findViewById(R.id.police).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aStolenReportAlarmsTheBikeUntilItIsConfirmedFound() {
        open("13800000001");
        waitForPlate("泸A12345");
        // Reporting the bike stolen sets its server state to 1 and selects the police button.
        alarmDialog().findViewById(R.id.operation_alarm).performClick();
        waitFor("alarmed", () -> bike("r1").getIntValue("state") == 1 && main.findViewById(R.id.police).isSelected());
        assertEquals(main.getString(R.string.alarmed_note_message), text(R.id.alarm_message_note));

        // While alarmed, arming is refused with a toast, and after 500 ms the server's protect
        // flag is still 0.
        main.findViewById(R.id.bike_operate).performClick();
        assertEquals(main.getString(R.string.alarmed_please_wait), ShadowToast.getTextOfLatestToast());
        idleFor(500);
        assertEquals(0, bike("r1").getIntValue("isProtect"));

        // Reopening the dialog while alarmed offers the found action in the same row.
        Dialog dialog = alarmDialog();
        assertEquals(main.getString(R.string.found_elimination_alarm),
                ((TextView) dialog.findViewById(R.id.operation_alarm)).getText().toString());
        // The test waits until the client's blacklist holds the entry before it confirms the bike
        // found.
        waitFor("blacklist entry", () -> !BlackList.getInstance().getList().isEmpty());
        dialog.findViewById(R.id.operation_alarm).performClick();
        waitFor("found on the server", () -> bike("r1").getIntValue("state") == 0);
        JSONObject entry = server.data().getJSONArray("blacklist").getJSONObject(0);
        // Confirming found also sets the server's blacklist entry state to "5".
        assertEquals("5", entry.getString("state"));
        waitFor("found", () -> !main.findViewById(R.id.police).isSelected());
    }

    @Test
    public void theAlarmDialogRowsDialThePoliceAndOpenHelpAndAdvice() {
        open("13800000001");
        waitForPlate("泸A12345");
        // Calling the police opens the dialer on 110 with ACTION_DIAL and does not place the call.
        alarmDialog().findViewById(R.id.operation_call_police).performClick();
        Intent dial = nextStarted(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:110", dial.getData().toString());
        alarmDialog().findViewById(R.id.operation_help).performClick();
        assertEquals("http://" + server.getHost() + "/templates/help/help.html", nextStarted(main).getStringExtra("url"));
        alarmDialog().findViewById(R.id.operation_advice).performClick();
        assertEquals(UserAdviceActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // After choosing the last row, the dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theDeviceLocationGivesTheDistrictAndItsWeather() {
        // The test grants location permission, enables GPS and feeds one fix. After 3.1 s, the
        // district and weather from the stub must appear.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open("13800000001");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(28.913);
        location.setLongitude(105.437);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        idleFor(3100);
        waitFor("district", () -> "龙马潭区".equals(text(R.id.area)));
        waitFor("weather", () -> "多云 23℃".equals(text(R.id.weather)));
        // Locating self centres the map on the simulated device fix, not on the bike.
        main.findViewById(R.id.locate_self).performClick();
        assertEquals(new LatLng(28.913, 105.437), mapCenter());
    }

    @Test
    public void checkTrackOpensTheTrackPageOfTheSelectedBike() {
        open("13800000001");
        waitForPlate("泸A12345");
        main.findViewById(R.id.check_track).performClick();
        String url = nextStarted(main).getStringExtra("url");
        // The track page URL is built on the server host and carries the bike's device number and
        // its main tag as query parameters.
        assertTrue(url, url.startsWith("http://" + server.getHost() + "/templates/track/track.html?"));
        assertTrue(url, url.contains("imeiId=860000000000001") && url.contains("mainTag=T0001"));
    }

    @Test
    public void withoutNetworkTheBannerShowsAndOpensTheNoNetworkPage() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app start offline, so the banner is shown at once.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open("13800000001");
        assertTrue(main.findViewById(R.id.layout_no_network).isShown());
        main.findViewById(R.id.layout_no_network).performClick();
        assertEquals(NoNetworkActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void gpsOffWithLocationPermissionPromptsToTurnItOn() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, opening the page shows a CustomAlertDialog that asks to turn it on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open("13800000001");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomAlertDialog && dialog.isShowing());
        assertEquals(main.getString(R.string.open_gps_or_not),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
    }

    @Test
    public void aRejectedTokenLogsOut() {
        signIn("13800000001");
        // Replaces the token after sign-in, so the server rejects the page's first call.
        AuthorityState.getInstant(app).setToken("stale");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda store the started intent, because lambdas can only
        // capture effectively final locals.
        Intent[] login = new Intent[1];
        waitFor("logout", () -> (login[0] = nextStarted(main)) != null);
        assertFalse(AuthorityState.getInstant(app).authorized());
        assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
        // The login page is started with the clear-task flag, so back cannot return to the home
        // page.
        assertTrue((login[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
