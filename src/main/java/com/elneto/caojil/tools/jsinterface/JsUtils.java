/*
 * Calls a named page JavaScript function with one string argument, posting the call to the
 * WebView's thread.
 */
package com.elneto.caojil.tools.jsinterface;

import android.webkit.WebView;

import org.json.JSONObject;

public class JsUtils {

    public static void executeJSMethod(final WebView webView, final String methodName, final String argument) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + methodName + "(" + toJsStringLiteral(argument) + ")");
            }
        });
    }

    private static String toJsStringLiteral(String value) {
        // JSON-quotes the value, with null becoming "null". Percent signs are escaped so the
        // javascript: URL is not percent-decoded, and so are U+2028 and U+2029.
        return JSONObject.quote(String.valueOf(value))
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

}
