/*
 * Exercises the personal tab, the personal-info page and the my-bikes page against the base
 * class's test server. openMain signs in, builds MainActivity and waits for owner info to load;
 * openPersonalTab, openInfo and openMyBikes build on it, and follow opens the page named by the
 * next started intent. The avatar tests keep three places in step: the PNG file on external
 * storage, the UserHeadInfo row with its sync state, and the server's files array. The states the
 * tests use are 1 after a download, 3 for a local picture not yet uploaded, and 2 once an upload
 * is related to the owner. Server data is edited in place through serverFiles, owner or
 * server.data() before or during a test.
 */
package com.elneto.caojil.citysafedefender;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elneto.caojil.citysafedefender.activity.AboutUsActivity;
import com.elneto.caojil.citysafedefender.activity.MainActivity;
import com.elneto.caojil.citysafedefender.activity.MyBikeActivity;
import com.elneto.caojil.citysafedefender.activity.PersonalInfoActivity;
import com.elneto.caojil.citysafedefender.activity.SettingActivity;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.UserHeadInfo;
import com.elneto.caojil.citysafedefender.database.UserHeadImageTable;
import com.elneto.caojil.citysafedefender.utils.PreferenceUtils;
import com.elneto.caojil.citysafedefender.utils.Timespan;
import com.elneto.caojil.tools.activity.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The personal tab, personal info and my bikes of a signed-in owner.
 */
public class PersonalTest extends AppTestBase {

    /**
     * Set by openMain, or directly in aVisitorIsShownUnauthenticated. openPersonalTab and the tab
     * assertions need one of these to run first.
     */
    private MainActivity main;

    /** Signed in, with the home page's owner info and bikes loaded. */
    private MainActivity openMain(String account) {
        signIn(account);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the owner info, then settles, so the tab and the pages reached from it read
        // loaded data rather than blanks.
        waitFor("owner info", () -> AuthorityState.getInstant(app).getOwnerInfo() != null);
        settle();
        return main;
    }

    private void openPersonalTab() {
        main.findViewById(R.id.personal).performClick();
        idleFor(100);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Asserts that the next started intent targets the given type, then builds that activity from
     * the same intent so its extras reach it.
     */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private File avatarFile() {
        // The avatar path for owner o1 under external storage. Tests write it to fake a local or
        // camera picture, and check it after a download.
        return new File(Environment.getExternalStorageDirectory(), "CitySafeDefender/o1.png");
    }

    /**
     * A 40×40 bitmap filled with one colour and compressed as PNG at quality 100. The upload test
     * compares the server's decoded content with a second call using the same colour.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void writeAvatar(int color) throws IOException {
        // Creates the folder first, since a fresh external storage has no such directory.
        avatarFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(avatarFile())) {
            out.write(png(color));
        }
    }

    private JSONArray serverFiles() {
        return server.data().getJSONArray("files");
    }

    private JSONObject owner() {
        // The first owner in the server data, the one signed in as 13800000001, whose saved fields
        // the info tests read back.
        return server.data().getJSONArray("owners").getJSONObject(0);
    }

    /**
     * Parses millisecond timestamps, where null stands for the current time, and returns the day
     * part of Timespan.sub(end, start). Passing null as to therefore counts days from a start
     * until now.
     */
    private long days(String from, String to) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        long start = from == null ? System.currentTimeMillis() : format.parse(from).getTime();
        long end = to == null ? System.currentTimeMillis() : format.parse(to).getTime();
        return Timespan.sub(end, start).day;
    }

    @Test
    public void theTabShowsTheOwnerAndTheSelectedBikesServiceDays() throws Exception {
        openMain("13800000001");
        openPersonalTab();
        assertEquals("张三", text(main, R.id.user_name));
        assertEquals(main.getString(R.string.authenticated), text(main, R.id.auth_state));
        assertEquals(main.getString(R.string.safe_service_working), text(main, R.id.service_working));
        String day = main.getString(R.string.day);
        // Service life counts days from the bike's start until now, and insurance life counts days
        // from now until the insurance end. Both are computed through the same Timespan.sub the
        // page presumably uses, so they match at any run time.
        assertEquals(days("2026-06-01 10:00:00.000", null) + day, text(main, R.id.safe_service_life));
        Calendar planEnd = Calendar.getInstance();
        planEnd.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2026-06-01 10:00:00.000"));
        // The plan ends three years after the service start, counted by Calendar, and plan_life
        // shows the days from now to that end.
        planEnd.add(Calendar.YEAR, 3);
        assertEquals(Timespan.sub(planEnd.getTimeInMillis(), System.currentTimeMillis()).day + day, text(main, R.id.plan_life));
        assertEquals(days(null, "2030-06-01 10:00:00.000") + day, text(main, R.id.insurance_life));
        assertNotNull(((ImageView) main.findViewById(R.id.user_head)).getDrawable());
        assertNotNull(((ImageView) main.findViewById(R.id.test_head)).getDrawable());

        // Parallel arrays: clicking entries[i] must start the activity pages[i]. nextStarted
        // consumes each intent in turn, so the loop checks them one by one.
        int[] entries = {R.id.tool_my_bike, R.id.tool_about_us, R.id.tool_setting, R.id.edit_personal_info};
        Class<?>[] pages = {MyBikeActivity.class, AboutUsActivity.class, SettingActivity.class, PersonalInfoActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(pages[i].getName(), nextStarted(main).getComponent().getClassName());
        }
        int[] links = {R.id.tool_plan_info, R.id.tool_insurance_info, R.id.tool_product_introduce};
        // Each link must open the server host plus the path at the same index.
        String[] urls = {"/templates/person/equipment.html", "/templates/person/policyMenu.html", "/templates/product/product.html"};
        for (int i = 0; i < links.length; i++) {
            main.findViewById(links[i]).performClick();
            assertEquals("http://" + server.getHost() + urls[i], nextStarted(main).getStringExtra("url"));
        }
    }

    @Test
    public void aBikeWithoutInsuranceShowsNoDaysAndNoBikeAsksToBindOne() {
        // r2 is selected before sign-in and its packageLife blanked. That leaves the service not
        // working, and both insurance and plan life shown as "-.-".
        PreferenceUtils.saveSelectedBicycle(app, "r2");
        server.data().getJSONArray("bikes").getJSONObject(1).put("packageLife", "");
        openMain("13800000001");
        openPersonalTab();
        assertEquals(main.getString(R.string.safe_service_not_working), text(main, R.id.service_working));
        assertEquals("-.-", text(main, R.id.insurance_life));
        assertEquals("a plan of no stated years", "-.-", text(main, R.id.plan_life));

        // Account 13800000002 has no bike, so its phone stands in as the name. The service line
        // asks to bind a bike, and clicking it opens MyBikeActivity.
        openMain("13800000002");
        openPersonalTab();
        assertEquals("13800000002", text(main, R.id.user_name));
        assertEquals(main.getString(R.string.please_bind_bike), text(main, R.id.service_working));
        main.findViewById(R.id.service_working).performClick();
        assertEquals(MyBikeActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aVisitorIsShownUnauthenticated() {
        // No sign-in: the visitor flag and a phone number are written straight into the "config"
        // preferences. The tab must show that number as unauthenticated, and the activity must not
        // close itself.
        app.getSharedPreferences("config", 0).edit().putString("visitor", "1").putString("phone_number", "13900000009").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openPersonalTab();
        assertEquals("13900000009", text(main, R.id.user_name));
        assertEquals(main.getString(R.string.unauthenticated), text(main, R.id.auth_state));
        assertFalse(main.isFinishing());
    }

    @Test
    public void aMissingLocalAvatarIsDownloadedFromTheServer() throws Exception {
        // A server file f1 related to owner o1 under module ownerPhoto, uploaded now, with a red
        // PNG as Base64. With no local head row, opening the tab must download it, record f1 with
        // sync state 1 and write the file.
        serverFiles().add(new JSONObject().fluentPut("id", "f1").fluentPut("relationId", "o1").fluentPut("moduleCode", "ownerPhoto")
                .fluentPut("uploadTime", "" + System.currentTimeMillis()).fluentPut("content", Base64.getEncoder().encodeToString(png(Color.RED))));
        openMain("13800000001");
        openPersonalTab();
        waitFor("downloaded avatar", () -> {
            UserHeadInfo head = UserHeadImageTable.getHeadImage("o1");
            return head != null && head.getSyncState() == 1;
        });
        assertEquals("f1", UserHeadImageTable.getHeadImage("o1").getFileId());
        assertTrue(avatarFile().length() > 0);
    }

    /** A blue avatar here, waiting to replace the server's older one. */
    private void newerLocalAvatar() throws IOException {
        // The server's f1 has upload time "1000" and no content, far older than the blue local
        // picture marked sync state 3 with the current sync time. The local one should therefore
        // win.
        serverFiles().add(new JSONObject().fluentPut("id", "f1").fluentPut("relationId", "o1").fluentPut("moduleCode", "ownerPhoto")
                .fluentPut("uploadTime", "1000").fluentPut("content", ""));
        writeAvatar(Color.BLUE);
        UserHeadInfo head = new UserHeadInfo();
        head.setOnwerId("o1");
        head.setLocalPath(avatarFile().getAbsolutePath());
        head.setSyncState(3);
        head.setSyncTime(System.currentTimeMillis());
        UserHeadImageTable.update(head);
    }

    @Test
    public void aNewerLocalAvatarIsUploadedAndRelatedToTheOwner() throws Exception {
        newerLocalAvatar();
        openMain("13800000001");
        openPersonalTab();
        // State 2 marks a finished upload. The new file is appended after f1, hence index 1, and
        // must carry the same id, o1's relation, the name o1.png and the blue PNG bytes.
        waitFor("uploaded avatar", () -> UserHeadImageTable.getHeadImage("o1").getSyncState() == 2);
        String fileId = UserHeadImageTable.getHeadImage("o1").getFileId();
        JSONObject uploaded = serverFiles().getJSONObject(1);
        assertEquals(fileId, uploaded.getString("id"));
        assertEquals("o1", uploaded.getString("relationId"));
        assertEquals("o1.png", uploaded.getString("name"));
        assertTrue(java.util.Arrays.equals(png(Color.BLUE), Base64.getDecoder().decode(uploaded.getString("content"))));
    }

    @Test
    public void aRefusedAvatarUploadIsToldAndTheAvatarStaysToSync() throws Exception {
        newerLocalAvatar();
        // the server's file store takes no more files
        server.data().put("files", new JSONArray(serverFiles()) {
            @Override
            public boolean add(Object file) {
                throw new IllegalStateException("存储空间已满");
            }
        });
        openMain("13800000001");
        openPersonalTab();
        waitFor("upload refused", () -> server.requests().contains("/s/sys/file/upload"));
        waitFor("told", () -> main.getString(R.string.upload_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, UserHeadImageTable.getHeadImage("o1").getSyncState());
        assertFalse(server.requests().contains("/s/sys/file/relation"));
    }

    private PersonalInfoActivity openInfo() {
        openMain("13800000001");
        main.findViewById(R.id.personal).performClick();
        idleFor(100);
        main.findViewById(R.id.edit_personal_info).performClick();
        return follow(main, PersonalInfoActivity.class);
    }

    @Test
    public void personalInfoEditsAreSavedToTheServer() {
        PersonalInfoActivity info = openInfo();
        assertEquals("张三", text(info, R.id.user_name));
        assertEquals(info.getString(R.string.male), text(info, R.id.sex));
        assertEquals("138****0001", text(info, R.id.phone));
        // The area names arrive after the page opens, so the test waits for both levels instead of
        // asserting at once.
        waitFor("areas", () -> "江阳区".equals(text(info, R.id.area)) && "南城街道".equals(text(info, R.id.child_area)));

        info.findViewById(R.id.layout_modify_name).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.dialog_input)).setText("一二三四五六七八九");
        nameDialog.findViewById(R.id.dialog_button).performClick();
        assertEquals("一二三四五六七八", text(info, R.id.user_name));

        info.findViewById(R.id.layout_modify_sex).performClick();
        // Choosing female shows it on the page and is later saved as sex 0 on the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.sex_female).performClick();
        assertEquals(info.getString(R.string.female), text(info, R.id.sex));

        info.findViewById(R.id.child_area).performClick();
        AlertDialog areas = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second entry of the sub-area list. Saving is awaited through the owner's
        // areaCode on the server, after which name and sex are checked and the success toast
        // awaited.
        areas.getListView().performItemClick(null, 1, 1);
        assertEquals("北城街道", text(info, R.id.child_area));

        info.findViewById(R.id.save_onwer).performClick();
        waitFor("saved", () -> "510502002".equals(owner().getString("areaCode")));
        assertEquals("一二三四五六七八", owner().getString("nickname"));
        assertEquals(0, owner().getIntValue("sex"));
        waitFor("toast", () -> info.getString(R.string.modify_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changingThePhoneOpensItsPageAndRefetchesTheOwnerOnReturn() {
        PersonalInfoActivity info = openInfo();
        // A second PersonalInfoActivity is built under a controller so it can be paused and
        // resumed; from here on the test uses it in place of the one from openInfo.
        ActivityController<PersonalInfoActivity> controller = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
        info = controller.get();
        info.findViewById(R.id.layout_modify_phone).performClick();
        assertEquals("http://" + server.getHost() + "/templates/person/alterMobileNext.html", nextStarted(info).getStringExtra("url"));
        // The mobile is changed on the server while the page is away. The pause and resume must
        // refetch the owner and show the new number masked as 137****0001.
        owner().put("mobile", "13700000001");
        controller.pause().resume();
        // An effectively final copy of info, so the lambda can use it.
        PersonalInfoActivity shown = info;
        waitFor("new phone", () -> "137****0001".equals(text(shown, R.id.phone)));
    }

    @Test
    public void aCroppedCameraPhotoBecomesTheAvatarAndReplacesTheServersOne() throws Exception {
        // An older server file "old" already related to o1, which the new camera picture must
        // replace.
        serverFiles().add(new JSONObject().fluentPut("id", "old").fluentPut("relationId", "o1").fluentPut("moduleCode", "ownerPhoto")
                .fluentPut("uploadTime", "1000").fluentPut("content", ""));
        // Granting the camera permission makes the first dialog item start a capture. Its output
        // URI must use the app's fileprovider authority.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PersonalInfoActivity info = openInfo();
        info.findViewById(R.id.layout_modify_head).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = nextStarted(info);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.elneto.caojil.citysafedefender.fileprovider", output.getAuthority());

        // Writes a green picture where the capture would have saved it, then returns RESULT_OK.
        // The app must start a crop on that same URI, and the crop result must set the head image.
        writeAvatar(Color.GREEN);
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = nextStarted(info);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(output, crop.getData());
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) info.findViewById(R.id.img_head)).getDrawable());

        waitFor("synced avatar", () -> UserHeadImageTable.getHeadImage("o1") != null
                && UserHeadImageTable.getHeadImage("o1").getSyncState() == 2);
        // Once synced, the old file loses its relation, and the new file at index 1 is related to
        // o1 with its id stored in the head row.
        waitFor("old relation removed", () -> serverFiles().getJSONObject(0).getString("relationId") == null);
        assertEquals("o1", serverFiles().getJSONObject(1).getString("relationId"));
        assertEquals(serverFiles().getJSONObject(1).getString("id"), UserHeadImageTable.getHeadImage("o1").getFileId());
    }

    @Test
    public void anAlbumPictureIsCroppedAndWithoutCameraPermissionTheSettingsAreOffered() {
        // No camera permission is granted here. The album item still works: a picked URI comes
        // back and is passed on to crop.
        PersonalInfoActivity info = openInfo();
        info.findViewById(R.id.layout_modify_head).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent album = nextStarted(info);
        assertEquals(Intent.ACTION_PICK, album.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = nextStarted(info);
        assertEquals(picked, crop.getData());

        info.findViewById(R.id.layout_modify_head).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Choosing the camera item without the permission opens a dialog whose message starts with
        // no_camera_permission_note.
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) settings.findViewById(R.id.dialog_message)).getText().toString()
                .startsWith(info.getString(R.string.no_camera_permission_note)));
        // Null means no activity was started, so no camera is launched without the permission.
        assertNull(nextStarted(info));
    }

    private MyBikeActivity openMyBikes() {
        openMain("13800000001");
        MyBikeActivity bikes = Robolectric.buildActivity(MyBikeActivity.class).setup().get();
        RecyclerView list = bikes.findViewById(R.id.bike_list);
        // Waits until the adapter holds all three bikes, then idles so their rows are laid out
        // before being read.
        waitFor("bikes", () -> list.getAdapter().getItemCount() == 3);
        idleFor(50);
        return bikes;
    }

    /**
     * Reads a text view inside an attached row, so the row must be on screen and bound.
     */
    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void myBikesListsTheBikesAndChoosingOneMakesItActive() {
        MyBikeActivity bikes = openMyBikes();
        RecyclerView list = bikes.findViewById(R.id.bike_list);
        // Row 0 is the current bike r1, row 1 the unchosen r2, and row 2 a disabled bike of
        // unknown type. Only row 1 offers delete, since unbinding is refused for the current bike
        // and the disabled one.
        assertEquals("泸A12345", rowText(list, 0, R.id.platno));
        assertEquals(bikes.getString(R.string.electromobile), rowText(list, 0, R.id.bike_type));
        assertEquals(bikes.getString(R.string.add_time) + ":2026-06-01 10:00:00.000", rowText(list, 0, R.id.add_time));
        assertEquals(bikes.getString(R.string.current), rowText(list, 0, R.id.use_state));
        assertEquals(bikes.getString(R.string.unchoose), rowText(list, 1, R.id.use_state));
        assertEquals(bikes.getString(R.string.disabled), rowText(list, 2, R.id.use_state));
        assertEquals(bikes.getString(R.string.unknown), rowText(list, 2, R.id.bike_type));

        assertFalse("no unbinding of the current bike", list.getChildAt(0).findViewById(R.id.delete).isShown());
        assertTrue(list.getChildAt(1).findViewById(R.id.delete).isShown());
        assertFalse(list.getChildAt(2).findViewById(R.id.delete).isShown());

        // A one-element array lets the lambda record the choice. The listener is removed in
        // finally so the BicycleList singleton does not keep it after this test.
        String[] seen = new String[1];
        BicycleList.OnSelectedChangeListener listener = () -> seen[0] = BicycleList.getInstance().getSelectedBycle().getRegiId();
        BicycleList.getInstance().addOnSelectedChangeListener(listener);
        try {
            // The disabled row is clicked first and must not become current; then row 1 is chosen.
            // On the server r2 gets isActive "1", r1 "0", and the disabled bike keeps "2", while
            // preferences and BicycleList both name r2.
            list.getChildAt(2).findViewById(R.id.use_state).performClick();
            list.getChildAt(1).findViewById(R.id.use_state).performClick();
            waitFor("r2 current", () -> bikes.getString(R.string.current).equals(rowText(list, 1, R.id.use_state)));
        } finally {
            BicycleList.getInstance().removeOnSelectedChangeListener(listener);
        }
        assertEquals("a listener reads the new choice", "r2", seen[0]);
        assertFalse("the row that became current", list.getChildAt(1).findViewById(R.id.delete).isShown());
        assertTrue(list.getChildAt(0).findViewById(R.id.delete).isShown());
        assertEquals(bikes.getString(R.string.unchoose), rowText(list, 0, R.id.use_state));
        JSONArray serverBikes = server.data().getJSONArray("bikes");
        assertEquals("1", serverBikes.getJSONObject(1).getString("isActive"));
        assertEquals("0", serverBikes.getJSONObject(0).getString("isActive"));
        assertEquals("2", serverBikes.getJSONObject(2).getString("isActive"));
        assertEquals("r2", PreferenceUtils.getSelectedBicycle(app));
        assertEquals("r2", BicycleList.getInstance().getSelectedBycle().getRegiId());
    }

    @Test
    public void aSlidBikeRowOffersTheUnbindPage() {
        MyBikeActivity bikes = openMyBikes();
        RecyclerView list = bikes.findViewById(R.id.bike_list);
        View row = list.getChildAt(1);
        // After a 60-pixel slide the row rests scrolled by exactly the delete button's width.
        slideLeft(list, row, 60);
        assertEquals(row.findViewById(R.id.delete).getWidth(), row.getScrollX());
        row.findViewById(R.id.delete).performClick();
        Intent unbind = nextStarted(bikes);
        assertEquals(WebActivity.class.getName(), unbind.getComponent().getClassName());
        String url = unbind.getStringExtra("url");
        assertTrue(url, url.startsWith("http://" + server.getHost() + "/templates/person/relieveCars.html?"));
        // The unbind page URL must carry row 1's regiId r2 and its plate number.
        assertTrue(url, url.contains("regiId=r2") && url.contains("plateNo=泸B54321"));
    }
}
