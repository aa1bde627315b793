/*
 * Small working replacement for the xUtils members this app calls (xUtils is not served): the
 * multipart upload is really posted, through OkHttp. The README names it.
 */
package org.xutils;

import android.app.Application;

public final class x {

    private static Application app;
    private static final HttpManager httpManager = new HttpManager();

    public static HttpManager http() {
        return httpManager;
    }

    public static class Ext {
        public static void init(Application application) {
            app = application;
        }
    }
}
