/*
 * Drives WebActivity under Robolectric to check how it loads the URL in its "url" extra and what
 * it offers the pages it shows. Each test builds the activity through open, which keeps the
 * controller, the activity and its web_view in fields. page() reads those back through the WebView
 * shadow. Tests call the WebViewClient and WebChromeClient callbacks by hand, then check the last
 * loaded URL, the latest dialog or the next started intent. idleFor(0) runs posted work before any
 * check that depends on it.
 */
package com.elneto.caojil.citysafedefender;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.elneto.caojil.citysafedefender.activity.MyBikeActivity;
import com.elneto.caojil.citysafedefender.constant.AuthorityStateUtils;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.JSAndroidInterface;
import com.elneto.caojil.tools.activity.WebActivity;
import com.elneto.caojil.tools.jsinterface.JsFeature;
import com.elneto.caojil.tools.rsa.RSAClientUtils;
import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * WebActivity and what it gives the server's pages.
 */
public class WebTest extends AppTestBase {

    /**
     * The activity loads this asset page in place of a page it cannot show, and tests compare the
     * last loaded URL against it.
     */
    private static final String ERROR_PAGE = "file:///android_asset/www/common/html/internetFailure.html";

    /**
     * Kept so a test can deliver later intents to the same activity, as newIntent does.
     */
    private ActivityController<WebActivity> controller;
    private WebActivity web;
    private WebView view;

    /**
     * Runs the activity up to resumed with the given URL in its "url" extra; every test calls this
     * before using page().
     */
    private void open(String url) {
        controller = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("url", url)).setup();
        web = controller.get();
        view = web.findViewById(R.id.web_view);
    }

    /**
     * The shadow records loaded URLs, clients, JavaScript interfaces and back calls, since nothing
     * is really loaded.
     */
    private ShadowWebView page() {
        return shadowOf(view);
    }

    @Test
    public void aPageOpensWithItsQueryAndShowsProgressUntilLoaded() {
        // openPage only needs an activity to start from, and the started intent is read back
        // rather than run.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("regiId", "r1");
        WebActivity.openPage(from, "http://" + server.getHost() + "/templates/help/help.html", param);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The parameter is appended as a query, so help.html with regiId r1 becomes
        // help.html?regiId=r1.
        assertEquals("http://" + server.getHost() + "/templates/help/help.html?regiId=r1", intent.getStringExtra("url"));
        open(intent.getStringExtra("url"));
        assertEquals(intent.getStringExtra("url"), page().getLastLoadedUrl());

        WebViewClient client = page().getWebViewClient();
        // Starting a page shows a ProgressDialog, and finishing it dismisses that same dialog.
        client.onPageStarted(view, page().getLastLoadedUrl(), null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        client.onPageFinished(view, page().getLastLoadedUrl());
        assertFalse(progress.isShowing());

        String url = page().getLastLoadedUrl();
        // A main-frame connection error on the current page must replace it with the error page.
        client.onReceivedError(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        assertEquals(ERROR_PAGE, page().getLastLoadedUrl());
    }

    @Test
    public void linksOfThePagesHostStayHereAndOtherSitesOpenInTheBrowser() {
        String help = "http://" + server.getHost() + "/templates/help/help.html";
        open(help);
        WebViewClient client = page().getWebViewClient();
        String product = "http://" + server.getHost() + "/templates/product/product.html";
        // A link on the same host returns true and loads in the same view, with no activity
        // started.
        assertTrue(client.shouldOverrideUrlLoading(view, product));
        assertEquals(product, page().getLastLoadedUrl());
        assertNull(nextStarted(web));

        // A link on another host also returns true, but it goes out as an ACTION_VIEW intent while
        // the view stays on the product page.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.com/news"));
        assertEquals("the bridged view keeps its page", product, page().getLastLoadedUrl());
        Intent browser = nextStarted(web);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/news", browser.getDataString());
    }

    @Test
    public void anEmptyUrlShowsTheErrorPageAndANewUrlReplacesThePage() {
        open("");
        assertEquals(ERROR_PAGE, page().getLastLoadedUrl());
        // A later intent with a URL loads over the old page and clears the history, so back cannot
        // return to the error page.
        controller.newIntent(new Intent(app, WebActivity.class).putExtra("url", "http://" + server.getHost() + "/templates/help/help.html"));
        assertEquals("http://" + server.getHost() + "/templates/help/help.html", page().getLastLoadedUrl());
        assertTrue(page().wasClearHistoryCalled());
        // An intent without the extra leaves the current page as it is.
        controller.newIntent(new Intent(app, WebActivity.class));
        assertEquals("http://" + server.getHost() + "/templates/help/help.html", page().getLastLoadedUrl());
    }

    /** Dialog buttons answer through the looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without this, the assertions after a click would find the result not yet answered.
        idleFor(0);
    }

    /** A JsResult that remembers how it was answered. */
    private static class Answer implements JsResult.ResultReceiver {
        /**
         * Holds one entry per completed result, in order: the boolean, plus a colon and the text
         * for a prompt, as in true:泸A12345.
         */
        final List<String> answers = new ArrayList<>();

        @Override
        public void onJsResultComplete(JsResult result) {
            answers.add(result.getResult() + (result instanceof JsPromptResult ? ":" + ((JsPromptResult) result).getStringResult() : ""));
        }
    }

    @Test
    public void alertConfirmAndPromptAskTheUser() {
        open("http://" + server.getHost() + "/templates/help/help.html");
        WebChromeClient chrome = page().getWebChromeClient();
        Answer answer = new Answer();

        // Returning true tells the WebView that the alert is shown here, with its message in an
        // AlertDialog.
        assertTrue(chrome.onJsAlert(view, "", "提醒", new JsResult(answer)));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("提醒", shadowOf(alert).getMessage().toString());
        click(alert, DialogInterface.BUTTON_POSITIVE);

        JsResult declined = new JsResult(answer);
        chrome.onJsConfirm(view, "", "确定删除？", declined);
        // The negative button cancels the confirm instead of answering false.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(declined).wasCancelled());
        chrome.onJsConfirm(view, "", "确定删除？", new JsResult(answer));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        JsResult backed = new JsResult(answer);
        chrome.onJsConfirm(view, "", "确定删除？", backed);
        // Cancelling the dialog itself, not pressing a button, must also cancel the pending
        // result; a prompt below behaves the same.
        ShadowDialog.getLatestDialog().cancel();
        idleFor(0);
        assertTrue("the back key answers the page too", shadowOf(backed).wasCancelled());
        JsPromptResult backedPrompt = new JsPromptResult(answer);
        chrome.onJsPrompt(view, "", "车牌", "泸A", backedPrompt);
        ShadowDialog.getLatestDialog().cancel();
        idleFor(0);
        assertTrue(shadowOf(backedPrompt).wasCancelled());

        chrome.onJsPrompt(view, "", "车牌", "泸A", new JsPromptResult(answer));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's view is an EditText prefilled with the default value, and whatever is typed
        // is trimmed before it is confirmed.
        EditText input = (EditText) shadowOf(prompt).getView();
        assertEquals("泸A", input.getText().toString());
        input.setText(" 泸A12345 ");
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // Three completions are expected: the alert, the accepted confirm and the trimmed prompt.
        // The cancelled ones are checked through wasCancelled instead.
        assertEquals(java.util.Arrays.asList("true", "true", "true:泸A12345"), answer.answers);
    }

    /** A page's plugin, as excute and excuteSync reach it by class name. */
    public static class EchoFeature extends JsFeature {
        /**
         * Static, so the test can read what remember received without holding any instance.
         */
        static JSONArray lastArgs;

        /**
         * excuteSync passes the string arguments here and returns the result, so a and b give a,b.
         */
        public String echo(WebView webView, String[] args) {
            return String.join(",", args);
        }

        public String remember(WebView webView, JSONArray args) {
            lastArgs = args;
            return null;
        }
    }

    @Test
    public void theBridgeReachesJsFeaturesByNameAndGivesTheAccount() throws Exception {
        signIn("13800000001");
        open("http://" + server.getHost() + "/templates/help/help.html");
        assertSame(web, page().getJavascriptInterface("WebActivity"));
        assertTrue(page().getJavascriptInterface("JSAndroidInterface") instanceof JSAndroidInterface);
        assertTrue(page().getJavascriptInterface("RSAClientUtils") instanceof RSAClientUtils);

        // Classes and methods are looked up by name. A missing method or a class without one
        // yields null, while a non-JsFeature or unknown class yields an empty string.
        assertEquals("a,b", web.excuteSync(EchoFeature.class.getName(), "echo", new String[]{"a", "b"}));
        assertNull("unknown method", web.excuteSync(EchoFeature.class.getName(), "missing", new String[0]));
        assertNull("no methods of its own", web.excuteSync(AuthorityStateUtils.class.getName(), "init", new String[0]));
        assertEquals("not a JsFeature", "", web.excuteSync(String.class.getName(), "length", new String[0]));
        assertEquals("unknown class", "", web.excuteSync("no.such.Feature", "echo", new String[0]));
        // The array [1,2] reaches remember as given, so it has two elements.
        web.excute(EchoFeature.class.getName(), "remember", new JSONArray("[1,2]"));
        assertEquals(2, EchoFeature.lastArgs.length());

        // Signing in left the token in the "config" preferences, which getToken and
        // getAuthorityInfo read back.
        String token = app.getSharedPreferences("config", 0).getString("token", null);
        assertEquals(token, web.getToken());
        assertEquals("{\"token\":\"" + token + "\",\"account\":\"13800000001\"}", web.getAuthorityInfo());

        web.toActivity(app.getPackageName(), MyBikeActivity.class.getName());
        assertEquals(MyBikeActivity.class.getName(), nextStarted(web).getComponent().getClassName());
        // For a foreign package, the test still expects a started intent whose component is in
        // this app's package.
        web.toActivity("com.example.other", "com.example.other.MainActivity");
        Intent other = nextStarted(web);
        assertEquals("only this app's activities", app.getPackageName(), other == null ? null : other.getComponent().getPackageName());
    }

    @Test
    public void goBackWalksTheHistoryThenFinishes() {
        open("http://" + server.getHost() + "/templates/help/help.html");
        // While there is history, goBack steps the web view back once and keeps the activity open.
        page().setCanGoBack(true);
        web.goBack();
        idleFor(0);
        assertEquals(1, page().getGoBackInvocations());
        assertFalse(web.isFinishing());
        // With no history left, goBack finishes the activity instead.
        page().setCanGoBack(false);
        web.goBack();
        idleFor(0);
        assertTrue(web.isFinishing());
    }

    @Test
    public void aScanWithCameraPermissionHandsTheQuotedResultToThePage() {
        // Granting CAMERA up front lets scanBarCode start the scanner at once, with no permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        open("http://" + server.getHost() + "/templates/person/equipment.html");
        web.scanBarCode("onScanned");
        Intent scanner = nextStarted(web);
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // The result carries a quote and a percent sign so that the escaping shows in the callback
        // URL.
        shadowOf(web).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "a\"b%c"));
        idleFor(0);
        assertEquals("javascript:onScanned(\"a\\\"b\\u0025c\")", page().getLastLoadedUrl());
        // A cancelled scan still calls back, with an empty string.
        shadowOf(web).receiveResult(scanner, Activity.RESULT_CANCELED, null);
        idleFor(0);
        assertEquals("javascript:onScanned(\"\")", page().getLastLoadedUrl());
    }

    @Test
    public void aScanWithoutCameraPermissionAsksOrOffersTheSettings() throws Exception {
        open("http://" + server.getHost() + "/templates/person/equipment.html");
        // When a rationale is due, scanBarCode asks for CAMERA rather than starting the scanner.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        web.scanBarCode("onScanned");
        assertEquals(Manifest.permission.CAMERA, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        // A grant result of 0, PERMISSION_GRANTED, for CAMERA starts the scanner.
        web.onRequestPermissionsResult(817, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(CaptureActivity.class.getName(), nextStarted(web).getComponent().getClassName());

        // Without a rationale, the activity offers the app's settings in a dialog instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // as the page's script calls it, on the bridge's thread
        Thread bridge = new Thread(() -> web.scanBarCode("onScanned"));
        bridge.start();
        bridge.join();
        // The call is made off the main thread, so its dialog appears only once the main looper
        // runs.
        idleFor(0);
        android.support.v7.app.AlertDialog settings = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens this app's details screen in the system settings.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(web).getAction());
        web.scanBarCode("onScanned");
        // Cancelling that dialog instead finishes the activity.
        ShadowDialog.getLatestDialog().cancel();
        idleFor(0);
        assertTrue(web.isFinishing());
    }
}
