/*
 * Hosts a WebView that loads the page named by the "url" intent extra and lets its JavaScript
 * reach native code. openPage builds the launching intent with request parameters as a query
 * string. onCreate applies optional bar colours, installs clients and three bridge objects through
 * initWebView, then loads the page. Through its @JavascriptInterface methods the page can scan a
 * QR code, run JsFeature plugins by class name, start activities, read the stored token or go
 * back. currentUrl decides which links stay in the view, and scanCallback carries the page's
 * callback name from scanBarCode to onActivityResult.
 */
package com.elneto.caojil.tools.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.JSAndroidInterface;
import com.elneto.caojil.tools.R;
import com.elneto.caojil.tools.Utils;
import com.elneto.caojil.tools.jsinterface.JsFeature;
import com.elneto.caojil.tools.jsinterface.JsUtils;
import com.elneto.caojil.tools.rsa.RSAClientUtils;

import org.json.JSONArray;

public class WebActivity extends Activity {
    /**
     * Intent extras holding colour resource ids; onCreate applies them only when both are present.
     */
    public static final String EXTRA_STATUS_BAR_COLOR_RES_ID = "statusBarColorResId";
    public static final String EXTRA_NAVIGATION_BAR_COLOR_RES_ID = "navigationBarColorResId";

    /**
     * Local asset page shown after a load error and when no url is given.
     */
    private String errorPageUrl = "file:///android_asset/www/common/html/internetFailure.html";

    private WebView webView;
    /**
     * Its host decides in shouldOverrideUrlLoading which links stay in the view; onCreate and
     * onNewIntent update it.
     */
    private String currentUrl = "";

    /**
     * Shared by the page-load callbacks and onDestroy; onPageStarted dismisses the old dialog
     * before creating the next.
     */
    private ProgressDialog progressDialog;


    /**
     * Must run before the first loadUrl so that the clients and bridges are in place for that
     * page. JavaScript is enabled because the page drives native features through the bridges.
     * LOAD_NO_CACHE makes each load go to the network.
     */
    private void initWebView() {
        WebSettings webSetting = webView.getSettings();
        //设置使用JavaScript脚本:
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDatabaseEnabled(true);
        // Web databases are kept in the app's private "cache" directory.
        String cacheDirPath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSetting.setDatabasePath(cacheDirPath);
        webSetting.setDomStorageEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("", "onPageFinished=======");
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("", "onPageStarted=======");
                // A redirect fires onPageStarted again, so the previous dialog is dismissed first
                // and dialogs do not stack.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = new ProgressDialog(WebActivity.this, R.style.dialog);
                progressDialog.show();
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i("", "onReceivedError=======");
                // Stops the failed load before the error page replaces it; every error code, not
                // only 404 and 500, ends on errorPageUrl.
                view.stopLoading();
                view.clearView();
                switch (errorCode) {
                    case 404:
                        view.loadUrl(errorPageUrl);
                        break;
                    case 500:
                        view.loadUrl(errorPageUrl);
                        break;
                    default:
                        view.loadUrl(errorPageUrl);
                        break;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.i("", "onReceivedError=====WebResourceRequest=======");
                // super passes main-frame errors on to the older overload above, which shows the
                // error page.
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only pages of the host this activity opened stay in the bridged view; any other
                // site opens in the browser.
                Uri uri = Uri.parse(url);
                // Hosts are compared, not whole URLs: another page on the same host stays in this
                // view, while a link to a different host is handed to an ACTION_VIEW activity.
                if (!TextUtils.equals(uri.getHost(), Uri.parse(currentUrl).getHost())) {
                    try {
                        // If no app handles the link it is dropped; true is still returned so this
                        // view does not load it.
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Same-host links are loaded here and true is returned, so the view navigates only
                // through this call.
                webView.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.confirm();
                    }
                });
                builder.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                builder.show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult promptResult) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                final EditText input = new EditText(WebActivity.this);
                input.setText(defaultValue);
                builder.setView(input);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString().trim();
                        promptResult.confirm(value);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        promptResult.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        promptResult.cancel();
                    }
                });
                builder.show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressDialog != null && progressDialog.isShowing()) {
                }
            }
        });
        // Each object is reachable from page scripts as a global named after its simple class
        // name, for example WebActivity; from API 17 only methods marked @JavascriptInterface are
        // exposed.
        webView.addJavascriptInterface(new JSAndroidInterface(webView), JSAndroidInterface.class.getSimpleName());
        webView.addJavascriptInterface(this, WebActivity.class.getSimpleName());
        webView.addJavascriptInterface(new RSAClientUtils(),RSAClientUtils.class.getSimpleName());
    }

    /**
     * Name of the page function that receives the scan result; it stays set after use and is
     * replaced by the next scanBarCode call.
     */
    private String scanCallback=null;
    /**
     * 扫描二维码
     */
    @JavascriptInterface
    public void scanBarCode(String scanCallback) {
        // Stores the callback, then starts the scanner if the camera permission is held. Otherwise
        // it asks for the permission with code 817 when the system says a rationale should be
        // shown. In the other case, which also covers a first request, a dialog sends the user to
        // the app's settings page, and cancelling that dialog closes this activity.
        this.scanCallback=scanCallback;

        if (ContextCompat.checkSelfPermission(WebActivity.this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(WebActivity.this,
                    Manifest.permission.CAMERA);
            if (shouldShowRequestPermissionRationale) {
                ActivityCompat.requestPermissions(WebActivity.this,
                        new String[]{Manifest.permission.CAMERA}, 817);
            } else {
                // The bridge calls in on its own thread, so the dialog is built on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                         new android.support.v7.app.AlertDialog.Builder(WebActivity.this)
                                .setMessage(R.string.app_need_camera_permission)
                                .setPositiveButton(R.string.to_set, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                            // Opens this app's details page; if no activity
                                            // handles it, falls back to the general application
                                            // settings list.
                                            try {
                                                Intent settingsIntent = new Intent();
                                                settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                settingsIntent.setData(Uri.fromParts("package",
                                                        WebActivity.this.getPackageName(), null));
                                                startActivity(settingsIntent);
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                                Intent settingsIntent = new Intent();
                                                settingsIntent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
                                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(settingsIntent);
                                            }



                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {//点击取消时的监听

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        WebActivity.this.finish();
                                    }
                                })
                                .show();
                    }
                });
            }
        } else {
            startCaptureActivity();
        }
    }
     /**
      * Request code 100 routes the scanner's result to onActivityResult.
      */
     private  void startCaptureActivity(){
         Intent intent=new Intent();
         intent.setClass(WebActivity.this, CaptureActivity.class);
         startActivityForResult(intent, 100);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts the scanner only when the 817 request is granted; a denial leaves scanCallback
        // uncalled.
        switch (requestCode) {
            case 817:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCaptureActivity();
                }
                break;
            default:
                break;
        }
    }
    @JavascriptInterface
    public String excuteSync(String alias, String method,String[] argArr) {
        // alias must be a fully qualified class name that implements JsFeature and has a public
        // no-argument constructor. Each call creates, initialises and runs a fresh instance with
        // this view, the method name and the arguments, and returns its string to the page. An
        // unknown class, a class that is not a JsFeature and a failed instantiation each return an
        // empty string.
        Log.i("","excuteSync===className==="+alias+" methodName "+method+"  argArr  "+argArr);
        Class plugin;
        try {
            plugin = Class.forName(alias);
            Log.i("","excuteSync===alia  "+plugin);
            if(JsFeature.class.isAssignableFrom(plugin)){
                Log.i("","excuteSync===isInstance  "+plugin);
                JsFeature jsFeatureObject = null;
                try {
                    jsFeatureObject = (JsFeature) plugin.newInstance();
                    if(jsFeatureObject == null) return "";
                    // 通过JS传进来的Web页面，将会作为参数传递到所有Jsfeature,webview组件是JS跟WebView通话的媒介
                    jsFeatureObject.init();
                    return jsFeatureObject.execute(webView, method, argArr);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
         return "";

    }

    @JavascriptInterface
    public void excute(String alias, String method,JSONArray args) {
        // Same class lookup and fresh instance as excuteSync, but nothing is returned to the page
        // and failures are only printed.
        Class plugin;
        try {
            plugin = Class.forName(alias);
            if(JsFeature.class.isAssignableFrom(plugin)){
                JsFeature jsFeatureObject = null;
                try {
                    jsFeatureObject = (JsFeature) plugin.newInstance();
                    jsFeatureObject.init();
                    jsFeatureObject.execute(webView, method, args);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }


    }

    @JavascriptInterface
    public void toActivity(String intentClassName, String actionName) {
        // intentClassName is not read; actionName must be a fully qualified activity class name. A
        // failure, such as an activity missing from the manifest, is shown to the user as a toast
        // with the exception message, posted to the UI thread.
        Log.i("", "toActivity===");
        try {
            Intent intent = new Intent();
            // Only this app's own activities are started, whatever package the page names.
            intent.setClassName(getPackageName(), actionName);
            startActivity(intent);
        } catch (final Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WebActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @JavascriptInterface
    public String getToken() {
        // Reads the token from the shared "config" preferences; the page gets null when none is
        // stored.
        Log.i("", "getToken===");
        SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
        return pref.getString("token", null);

    }

    @JavascriptInterface
    public String getAuthorityInfo() {
        Log.i("", "getToken===");
        SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
        // Builds JSON by concatenation with the values inserted as they are. A missing value
        // becomes the quoted text null, giving {"token":"null","account":"null"} when nothing is
        // saved.
        return "{\"token\":\"" + pref.getString("token", null) + "\",\"account\":\"" + pref.getString("account", null) + "\"}";
    }

    /**
     * finish
     */
    @JavascriptInterface
    @Override
    public void finish() {
        // Annotated so the page can close this activity directly from script.
        super.finish();
    }

    /**
     * go back
     */
    @JavascriptInterface
    public void goBack() {
        // WebView must be used on the UI thread, so the history check runs there; with no history
        // left the activity closes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView.canGoBack())
                    webView.goBack();
                else
                    finish();
            }
        });
    }

    /**
     * open page
     */
    public static void openPage(Context activity, String url) {
        openPage(activity, url, null);
    }
    public static void openPage(Context activity, String url, HttpRequestParam requestParam) {
        openPage(activity, null,url,requestParam);
    }
    public static void openPage(Context activity,Intent intent,String url) {
        openPage(activity,intent,url,  null);
    }
    /**
     * Reuses a caller's intent so that extras such as the colour ids travel with it. Parameters
     * are appended in the map's iteration order, with '?' before the first and '&' before the
     * rest, and keys and values are not encoded: url with a=1 and b=2 gives url?a=1&b=2.
     */
    public static void openPage(Context activity,Intent intent,String url, HttpRequestParam requestParam) {
        if (intent == null)
            intent = new Intent();
        intent.setClass(activity, WebActivity.class);
        StringBuilder params = new StringBuilder();
        if (requestParam != null && requestParam.getParams().size() > 0) {
            boolean isFirst = true;
            for (String key : requestParam.getParams().keySet()) {
                if (isFirst) {
                    isFirst = false;
                    params.append("?");
                } else {
                    params.append("&");
                }
                params.append(key);
                params.append("=");
                params.append(requestParam.getParams().get(key));

            }
        }
        intent.putExtra("url", url + params.toString());
        Utils.toActivity(activity, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks an absent extra, and both ids are needed before any colour is applied.
        int statusBarColorId=getIntent().getIntExtra(EXTRA_STATUS_BAR_COLOR_RES_ID,-1);
        int navigationBarColorId=getIntent().getIntExtra(EXTRA_NAVIGATION_BAR_COLOR_RES_ID,-1);
        Log.i("","WebActivity=====statusBarColorId======="+statusBarColorId+"  navigationBarColorId "+navigationBarColorId);
        if(statusBarColorId!=-1&&navigationBarColorId!=-1)
            Utils.setWindowStatusBarColor(this,statusBarColorId,navigationBarColorId);
        setContentView(R.layout.activity_web);
        if(statusBarColorId!=-1&&navigationBarColorId!=-1)
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(statusBarColorId));
        webView = (WebView) findViewById(R.id.web_view);
        initWebView();
        currentUrl = getIntent().getStringExtra("url");
        // A missing or empty url shows the error page instead, and that page then becomes the host
        // reference for link handling.
        if (TextUtils.isEmpty(currentUrl)) {
            currentUrl = errorPageUrl;
        }

        webView.loadUrl(currentUrl);
    }

    @Override
    public void onDestroy() {
        Log.i("", "WebActivity=====onDestroy=======");
        // The dialog is dismissed so it does not outlive the window. The view is stopped, cleared
        // and destroyed before super.onDestroy and must not be used afterwards.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        webView.stopLoading();
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearView();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A non-empty url replaces currentUrl and is loaded after history and cache are cleared;
        // without one the current page stays.
        String stringExtra = intent.getStringExtra("url");
        if (!TextUtils.isEmpty(stringExtra)) {
            webView.clearHistory();
            webView.clearCache(true);
            currentUrl=stringExtra;
            webView.loadUrl(currentUrl);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the scanner's code 100, the page function named by scanCallback gets the scanned
        // text. It gets an empty string instead when the scan is cancelled or returns no text, and
        // nothing is called when no callback name is stored. Other request codes are ignored.
        Log.i("","onActivityResult=====requestCode==="+requestCode+"--resultCode-"+resultCode+" data "+data);
        switch (requestCode) {
            //扫码二维码
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    String resultQrcode="";
                    if(data!=null) {
                         resultQrcode = data.getStringExtra("result");
                         Log.i("","onActivityResult=====resultQrcode==="+resultQrcode);
                    }
                    if(!TextUtils.isEmpty(scanCallback)){
                        if(!TextUtils.isEmpty(resultQrcode)) {
                            JsUtils.executeJSMethod(WebActivity.this.webView,
                                    scanCallback, resultQrcode);
                        }else{
                            JsUtils.executeJSMethod(WebActivity.this.webView,
                                    scanCallback, "");
                        }
                    }
                    Log.i("","onActivityResult=====scanQrcodeCallback==="+scanCallback+"---");
                    Log.i("","onActivityResult=====RESULT_CODE_SCAN_QRCODE==="+data);
                }else{
                    if(!TextUtils.isEmpty(scanCallback))
                    JsUtils.executeJSMethod(WebActivity.this.webView,
                            scanCallback, "");
                }
                break;

        }
    }

}
