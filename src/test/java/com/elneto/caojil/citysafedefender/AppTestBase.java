/*
 * Base class for Robolectric app tests, each running between startServer and stopServer. Setup
 * also writes the local versionCode into the app's version preference, grants storage permissions,
 * installs a collector for exceptions on other threads and registers a fake contacts provider;
 * teardown waits for the test's request threads, stops the server, rethrows a collected exception
 * and deletes the app database. Helpers sign in against the stub server directly, set granted
 * permissions, drive the main looper and send touch gestures.
 */
package com.elneto.caojil.citysafedefender;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.BlackList;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.data.RSAKey;
import com.elneto.caojil.citysafedefender.data.ServerConfig;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.HttpUtils;
import com.elneto.caojil.tools.database.DatabaseManager;
import com.elneto.caojil.tools.rsa.RSAClientUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server, points the app at it through its own host setting (never the built-in
 * address) and resets the app's process singletons around each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static {
        // Only this machine is reached: other hosts (the map's image service) go to a closed port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getHost() != null && uri.getHost().startsWith("127.")
                        ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server per test, stopped in stopServer; its getHost is what setHosts writes for
        // the app.
        server = StubServer.start(0, "stubs/server-data.json");
        // Threads alive now are left out of the joins in awaitAppThreads.
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        resetStatic(ServerUrls.class, "instance");
        resetStatic(AuthorityState.class, "instance");
        BicycleList.getInstance().clearList();
        BlackList.getInstance().clearList();
        // Cleared so no key values from an earlier test remain.
        RSAClientUtils.usedModulus = null;
        RSAClientUtils.usedPublicExponent = null;
        // as after an earlier launch of this version, so the built-in host is never put first
        app.getSharedPreferences("versionInfo", Context.MODE_PRIVATE).edit()
                .putInt("versionCode", Utils.getLocalVersionCode(app)).commit();
        // The stub server becomes the only host in the app's host setting.
        setHosts(server.getHost());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profileEmails = new String[0];
        // Each test starts with no collected errors; the handler catches throwables from threads
        // without a handler of their own, and stopServer reports them.
        uncaught.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // Registers ContactsProvider for the contacts authority, so queries there read
        // profileEmails.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    private Set<Thread> threadsBefore;

    /**
     * Lets the request threads the test started end while the server still answers, so no answer
     * reaches the app during the next test's setup.
     */
    private void awaitAppThreads() throws InterruptedException {
        // One 5-second budget is shared by all joins; Math.max keeps each wait at least 1 ms,
        // since join(0) would wait without limit.
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default Thread- name prefix are joined.
            if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
    }

    /**
     * A copy-on-write list, as the handler adds to it from other threads while the test thread
     * reads it.
     */
    private static final List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** E-mail addresses of the device owner's profile in the contacts provider. */
    protected static String[] profileEmails = new String[0];

    /** The device's contacts provider, as far as the login screen reads it. */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Columns follow the caller's projection. Profile URIs get one row per address, its
            // second column 1 for the first address and 0 for the rest; any other URI gets an
            // empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.toString().startsWith(ContactsContract.Profile.CONTENT_URI.toString())) {
                for (int i = 0; i < profileEmails.length; i++) {
                    cursor.addRow(new Object[]{profileEmails[i], i == 0 ? 1 : 0});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * What the user grants or takes back in the settings, as the package manager reports it.
     * Robolectric counts every permission the package requests as granted, so a taken back one is
     * left out of the requested list.
     */
    protected void setInstalledPermission(String permission, boolean granted) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            // startsWith also matches a name already given the .taken_back suffix, so a permission
            // can be taken back and granted again: android.permission.CAMERA becomes
            // android.permission.CAMERA.taken_back and back.
            if (info.requestedPermissions[i].startsWith(permission)) {
                info.requestedPermissions[i] = granted ? permission : permission + ".taken_back";
            }
        }
        // The runtime grant is changed too, so permission checks agree with the package info.
        if (granted) {
            shadowOf(app).grantPermissions(permission);
        } else {
            shadowOf(app).denyPermissions(permission);
        }
    }

    @After
    public void stopServer() throws Exception {
        // Threads are awaited before the server stops, and the exception handler is removed before
        // a collected error is thrown.
        awaitAppThreads();
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (!uncaught.isEmpty()) {
            throw new AssertionError("uncaught on another thread, which ends the app", uncaught.get(0));
        }
        // Closed before it is deleted, and the manager's instance is cleared so the next test
        // opens a new database.
        DatabaseManager.getInstance(app).getDatabase().close();
        app.deleteDatabase(DatabaseManager.DataBaseName);
        resetStatic(DatabaseManager.class, "instance");
    }

    /**
     * Signs in through the stub server as the login screen does, and stores the account and token.
     */
    protected void signIn(String account) {
        // The mapper answer's data is parsed as ServerConfig and handed to ServerUrls before the
        // login request.
        ServerUrls.getInstance(app).exchangeConfig(JSON.parseObject(
                JSON.parseObject(request("/s/bike/owner/mapper", null), OperationResult.class).getData(), ServerConfig.class));
        AuthorityState.getInstant(app).setAccount(account);
        // Stores whatever login returns, null when the server refused.
        AuthorityState.getInstant(app).setToken(login(account, "abc12345"));
    }

    /**
     * The token the stub server answers for the account and password, or null.
     */
    protected String login(String account, String password) {
        // Fetches the server's RSA public key, and both fields are encrypted with it before they
        // are posted.
        RSAKey key = JSON.parseObject(JSON.parseObject(request("/s/not/loginaction", null), OperationResult.class).getData(), RSAKey.class);
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("account", RSAClientUtils.encryptByPublicKey(key.getModulus(), key.getPublic_exponent(), account));
        param.setParam("password", RSAClientUtils.encryptByPublicKey(key.getModulus(), key.getPublic_exponent(), password));
        OperationResult result = JSON.parseObject(request("/s/owner/login", param), OperationResult.class);
        // Status "0" means success here; any other status gives null.
        return "0".equals(result.getOpStatus()) ? result.getData() : null;
    }

    private String request(String path, HttpRequestParam param) {
        final String[] answer = new String[1];
        HttpUtils.post("http://" + server.getHost() + path, param, new HttpUtils.HttpCallback() {
            public void onSuccess(String resultStr) {
                answer[0] = resultStr;
            }

            public void onFail(int responseCode, String errorMessage) {
                throw new AssertionError(responseCode + errorMessage);
            }

            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        }, true);
        // Read right after post returns, and still null if onSuccess has not run by then; onFail
        // and onError throw AssertionError from the callback instead.
        return answer[0];
    }

    protected void setHosts(String... hosts) {
        StringBuilder json = new StringBuilder("[");
        for (String host : hosts) {
            // A comma goes before every entry but the first, since the builder holds only "["
            // until then: hosts a and b give [{"backHost":"a"},{"backHost":"b"}].
            json.append(json.length() > 1 ? "," : "").append("{\"backHost\":\"").append(host).append("\"}");
        }
        app.getSharedPreferences("local_server_config", Context.MODE_PRIVATE).edit()
                .putString("server_config_public_host", json.append("]").toString()).commit();
    }

    protected static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets private fields be cleared; the null receiver means the field must be
        // static.
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper, which HTTP callbacks post to, until the condition holds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 15 seconds; each round runs posted work, checks the condition, then
        // sleeps 20 ms so background threads can post more.
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Gives answers already on their way a moment to reach the main looper.
     */
    protected static void settle() {
        // Ten rounds of idling and 30 ms sleeps, about 300 ms, with no condition to stop early.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        // Advances the main looper's clock by millis, running delayed posts that fall due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger drawn left across the row, from x 250 to toX. */
    protected static void slideLeft(View list, View row, float toX) {
        // Events go at the middle of the row; the first move travels 50 px left with no vertical
        // travel, then the finger moves on to toX and lifts there.
        float y = row.getY() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, toX, y, 0));
    }

    protected static Intent nextStarted(Activity activity) {
        // Each call takes the next intent from the queue of started activities, null once none are
        // left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
