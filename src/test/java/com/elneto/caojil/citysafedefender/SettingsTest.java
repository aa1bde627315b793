/*
 * Drives the settings screen and the pages reached from it with Robolectric, signing in as
 * 13800000001 where an account is needed. Each result is checked in three places: the views and
 * toasts, the preferences and AuthorityState, and what the server received or stored. The
 * password-change tests share the modify field, which must be assigned before change and
 * assertToast are called. passwordAndPhoneRules checks BusinessUtils on its own, without an
 * activity.
 */
package com.elneto.caojil.citysafedefender;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elneto.caojil.citysafedefender.activity.AboutUsActivity;
import com.elneto.caojil.citysafedefender.activity.AccountSafeActivity;
import com.elneto.caojil.citysafedefender.activity.LoginActivity;
import com.elneto.caojil.citysafedefender.activity.ModifyPasswordActivity;
import com.elneto.caojil.citysafedefender.activity.SettingActivity;
import com.elneto.caojil.citysafedefender.activity.UserAdviceActivity;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.OwnerInfo;
import com.elneto.caojil.citysafedefender.database.MessageTable;
import com.elneto.caojil.citysafedefender.utils.BusinessUtils;
import com.elneto.caojil.citysafedefender.utils.PreferenceUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Settings, account safety, modify password, advice and about us.
 */
public class SettingsTest extends AppTestBase {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Signs in before the activity is built, so the screen opens with an account.
     */
    private SettingActivity openSettings() {
        signIn("13800000001");
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void thePushSwitchSavesTheChoiceAndSetsOrUnsetsTheAlias() {
        SettingActivity settings = openSettings();
        assertEquals("1.0.0", text(settings, R.id.app_version));
        Switch push = settings.findViewById(R.id.switch_message_push);
        // Push starts enabled. Each toggle both saves the choice and adds or removes the signed-in
        // account as the push alias.
        assertTrue(push.isChecked());
        push.setChecked(false);
        assertFalse(PreferenceUtils.getIsMessagePushEnabled(app));
        assertFalse(MiPushClient.getAllAlias(app).contains("13800000001"));
        push.setChecked(true);
        assertTrue(PreferenceUtils.getIsMessagePushEnabled(app));
        assertTrue(MiPushClient.getAllAlias(app).contains("13800000001"));
    }

    @Test
    public void clearingTheCacheDropsMessagesOlderThanAMonthAndTheImages() throws Exception {
        long now = System.currentTimeMillis();
        // The first message of bike r1 is 40 days old and the second one day old, so only the
        // first lies outside a month.
        MessageTable.update(Arrays.asList(DatabaseTablesTest.message("old", "r1", now - 40L * 24 * 3600_000),
                DatabaseTablesTest.message("new", "r1", now - 24 * 3600_000L)));
        File images = new File(Environment.getExternalStorageDirectory(), "CitySafeDefender/staticImg");
        images.mkdirs();
        // 300 * 1024 is 307200 bytes; divided by 1024 twice that is 0.29296875, which the cache
        // row must show as "0.29M".
        Files.write(new File(images, "r1m1.png").toPath(), new byte[300 * 1024]);
        SettingActivity settings = openSettings();
        assertEquals("0.29M", text(settings, R.id.cache));
        settings.findViewById(R.id.layout_clear_cache).performClick();
        assertEquals("0M", text(settings, R.id.cache));
        assertFalse(images.exists());
        // Only the newer message of r1 is left, and it is also the latest one.
        assertEquals(1, MessageTable.getMessage("r1", Long.MAX_VALUE, 10).size());
        assertEquals("new", MessageTable.getLatest("r1").getAbnormalId());
    }

    @Test
    public void theVersionCheckTellsAnUpToDateAppAndEndsItForAForcedUpdate() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.layout_version).performClick();
        waitFor("up to date", () -> settings.getString(R.string.app_is_last_version).equals(ShadowToast.getTextOfLatestToast()));

        // The server now reports version 2.0.0 with isForce "1", so the second check shows an
        // update dialog instead of a toast.
        server.data().getJSONObject("appVersion").fluentPut("versionNo", "2.0.0").put("isForce", "1");
        settings.findViewById(R.id.layout_version).performClick();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The SecurityManager turns System.exit into an AppEnded exception through checkExit.
        // checkPermission is overridden to do nothing, so installing the manager does not refuse
        // the other calls made meanwhile. The previous manager is restored in finally.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new AppEnded();
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            ShadowDialog.getLatestDialog().cancel();
            idleFor(0);
            // Cancelling the forced-update dialog must end the app; if no exit happens while
            // idling, this error fails the test.
            throw new AssertionError("the app did not end");
        } catch (AppEnded expected) {
            // System.exit was called
        } finally {
            System.setSecurityManager(before);
        }
    }

    /**
     * Thrown only from checkExit, so the catch tells an ended app apart from any other failure.
     */
    private static class AppEnded extends RuntimeException {
    }

    @Test
    public void logoutClearsTheAccountStateAndAccountSafetyNeedsASignIn() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.layout_account_safety).performClick();
        assertEquals(AccountSafeActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        settings.findViewById(R.id.logout).performClick();
        // After logout, login is opened, the authority state is cleared and the stored token is
        // gone.
        assertEquals(LoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        assertFalse(AuthorityState.getInstant(app).authorized());
        assertNull(app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("token", null));
        // Without an account, account safety starts nothing, so no intent is left to read.
        settings.findViewById(R.id.layout_account_safety).performClick();
        assertNull(nextStarted(settings));
    }

    @Test
    public void accountSafetyRefreshesTheOwnerAndOpensItsPages() {
        signIn("13800000001");
        // The cached owner has the signed-in account, so the page keeps the session and refreshes
        // the owner from the server until its nickname is "张三".
        OwnerInfo cached = new OwnerInfo();
        cached.setAccount("13800000001");
        AuthorityState.getInstant(app).setOwnerInfo(cached);
        AccountSafeActivity safety = Robolectric.buildActivity(AccountSafeActivity.class).setup().get();
        waitFor("owner info", () -> "张三".equals(AuthorityState.getInstant(app).getOwnerInfo().getNickname()));
        safety.findViewById(R.id.layout_modify_password).performClick();
        assertEquals(ModifyPasswordActivity.class.getName(), nextStarted(safety).getComponent().getClassName());
        safety.findViewById(R.id.layout_change_bind_phone).performClick();
        // Changing the bound phone opens a page whose "url" extra is the alter-mobile address.
        assertEquals(ServerUrls.getInstance(app).getAlterMobile(), nextStarted(safety).getStringExtra("url"));

        // A cached owner whose account differs from the signed-in one leads to a logout once the
        // page loads.
        cached.setAccount("13800000002");
        AuthorityState.getInstant(app).setOwnerInfo(cached);
        Robolectric.buildActivity(AccountSafeActivity.class).setup();
        waitFor("logout for another account", () -> !AuthorityState.getInstant(app).authorized());
    }

    /**
     * Activity used by change and assertToast; each password test assigns it before the first
     * call.
     */
    private ModifyPasswordActivity modify;

    /**
     * Fills all three fields and presses the button, so every call runs the whole check again from
     * the start.
     */
    private void change(String original, String newPassword, String repeat) {
        ((EditText) modify.findViewById(R.id.org_password)).setText(original);
        ((EditText) modify.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) modify.findViewById(R.id.repeat_new_password)).setText(repeat);
        modify.findViewById(R.id.set_new_password).performClick();
    }

    private void assertToast(int message) {
        assertEquals(modify.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badPasswordChangesAreToldAndNotSent() {
        signIn("13800000001");
        modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        assertEquals("138****0001", text(modify, R.id.phone_number));
        // Each case breaks one rule, in the order the page checks them: empty original, empty new,
        // empty repeat, a new password of a bad format ("new!" is short and has "!"), a new one
        // equal to the original, and a repeat that differs.
        change("", "newpass123", "newpass123");
        assertToast(R.string.please_input_original_password);
        change("abc12345", "", "newpass123");
        assertToast(R.string.please_input_new_password);
        change("abc12345", "newpass123", "");
        assertToast(R.string.please_input_new_password_again);
        change("abc12345", "new!", "new!");
        assertToast(R.string.password_format_error);
        change("abc12345", "abc12345", "abc12345");
        assertToast(R.string.password_is_same_to_newpassword);
        change("abc12345", "newpass123", "newpass124");
        assertToast(R.string.repeat_newpassword_is_not_same);
        settle();
        // None of the rejected inputs may reach the password-change endpoint.
        assertFalse(server.requests().contains("/s/owner/updatepsw"));
    }

    @Test
    public void aValidChangeIsEncryptedAppliedAndLogsOut() {
        signIn("13800000001");
        modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        // The server refuses a wrong original password and its message becomes the toast; the old
        // password still signs in afterwards.
        change("wrong1234", "newpass123", "newpass123");
        waitFor("server's message", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(login("13800000001", "abc12345"));

        // A correct change logs out, shows the success toast and opens login, and after it only
        // the new password signs in.
        change("abc12345", "newpass123", "newpass123");
        waitFor("logout", () -> !AuthorityState.getInstant(app).authorized());
        assertToast(R.string.modify_success);
        assertEquals(LoginActivity.class.getName(), nextStarted(modify).getComponent().getClassName());
        assertNull(login("13800000001", "abc12345"));
        assertNotNull(login("13800000001", "newpass123"));
    }

    @Test
    public void passwordAndPhoneRules() {
        // Valid passwords have 8 to 16 letters, digits, "_", "-" or spaces, as in "a_b-c d12" with
        // 9 characters. "abc1234" has 7 and "abcdefgh123456789" has 17, and both ASCII and
        // full-width punctuation are refused.
        for (String valid : new String[]{"abcd1234", "12345678", "abcdefgh", "a_b-c d12", "abcdefgh12345678"}) {
            assertTrue(valid, BusinessUtils.isPasswordValid(valid));
        }
        for (String invalid : new String[]{null, "", "abc1234", "abcdefgh123456789", "abc1234!", "abc1234！", "abcd1234。"}) {
            assertFalse(invalid, BusinessUtils.isPasswordValid(invalid));
        }
        // Valid phone numbers have 11 digits and start with 13, 14, 15, 17 or 18. The prefixes 16
        // and 19, 10 or 12 digits, and a letter are all refused.
        for (String valid : new String[]{"13812345678", "14012345678", "15012345678", "17012345678", "18912345678"}) {
            assertTrue(valid, BusinessUtils.isPhoneNumberValid(valid));
        }
        for (String invalid : new String[]{null, "", "1381234567", "138123456789", "16012345678", "19012345678", "1381234567a"}) {
            assertFalse(invalid, BusinessUtils.isPhoneNumberValid(invalid));
        }
    }

    @Test
    public void adviceIsCountedCutAndSubmittedWithTheAccount() {
        signIn("13800000001");
        UserAdviceActivity advice = Robolectric.buildActivity(UserAdviceActivity.class).setup().get();
        EditText content = advice.findViewById(R.id.advice_content);
        // The counter starts at the 300-character limit, and an empty submit is refused with a
        // toast.
        assertEquals("300", text(advice, R.id.letter_limit_left));
        advice.findViewById(R.id.submit).performClick();
        assertEquals(advice.getString(R.string.please_input_your_advice), ShadowToast.getTextOfLatestToast());

        // 320 characters are cut to the 300 allowed, leaving 0; the five characters set next leave
        // 300 - 5 = 295.
        char[] many = new char[320];
        Arrays.fill(many, '好');
        content.setText(new String(many));
        assertEquals(300, content.getText().length());
        assertEquals("0", text(advice, R.id.letter_limit_left));
        content.setText("刹车不灵敏");
        assertEquals("295", text(advice, R.id.letter_limit_left));
        advice.findViewById(R.id.submit).performClick();
        waitFor("submitted", () -> advice.getString(R.string.submit_success).equals(ShadowToast.getTextOfLatestToast()));
        // A successful submit empties the field, and the server stores the text with the signed-in
        // account as feedbackAccount.
        assertEquals("", content.getText().toString());
        JSONObject stored = server.data().getJSONArray("feedback").getJSONObject(0);
        assertEquals("13800000001", stored.getString("feedbackAccount"));
        assertEquals("刹车不灵敏", stored.getString("content"));
    }

    @Test
    public void aVisitorsAdviceCarriesTheVisitorAccount() {
        // The "visitor" flag and its phone number are stored before sign-in, and the token is
        // cleared after it. The feedback must then carry the visitor's number 13900000009, not the
        // signed-in account.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("visitor", "1")
                .putString("phone_number", "13900000009").commit();
        signIn("13800000001");
        AuthorityState.getInstant(app).setToken(null);
        UserAdviceActivity advice = Robolectric.buildActivity(UserAdviceActivity.class).setup().get();
        ((EditText) advice.findViewById(R.id.advice_content)).setText("希望增加夜间模式");
        advice.findViewById(R.id.submit).performClick();
        waitFor("submitted", () -> server.data().getJSONArray("feedback").size() == 1);
        assertEquals("13900000009", server.data().getJSONArray("feedback").getJSONObject(0).getString("feedbackAccount"));
    }

    @Test
    public void aboutUsShowsTheVersionARealQrCodeAndItsPages() throws Exception {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("v1.0.0", text(about, R.id.app_version));
        about.findViewById(R.id.layout_wechat_public_account).performClick();
        // The page opens without an account, and with no cached owner the WeChat row shows no
        // dialog.
        assertNull("no owner info cached, no dialog", ShadowDialog.getLatestDialog());
        about.findViewById(R.id.layout_website).performClick();
        assertEquals("http://www.company.example", nextStarted(about).getStringExtra("url"));

        signIn("13800000001");
        // After sign-in with an empty OwnerInfo cached, the protocol row opens the agreement page
        // on the server's host and the WeChat row opens a dialog.
        AuthorityState.getInstant(app).setOwnerInfo(new OwnerInfo());
        about.findViewById(R.id.service_protocol).performClick();
        assertEquals("http://" + server.getHost() + "/templates/product/agreement.html", nextStarted(about).getStringExtra("url"));
        about.findViewById(R.id.layout_wechat_public_account).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's QR image is read back with ZXing. getPixels copies the ARGB pixels row by
        // row, RGBLuminanceSource turns them into brightness, HybridBinarizer makes a
        // black-and-white matrix, and QRCodeReader returns the encoded text.
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.wechat_public_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("http://weixin.qq.com/r/EXAMPLE_ACCOUNT", decoded);
    }
}
