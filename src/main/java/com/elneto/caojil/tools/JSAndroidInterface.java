package com.elneto.caojil.tools;

import android.webkit.WebView;

/**
 * The object WebActivity adds to its pages under this class's simple name.
 */
public class JSAndroidInterface {

    private WebView webView;

    public JSAndroidInterface(WebView webView) {
        this.webView = webView;
    }
}
