package com.elneto.caojil.citysafedefender;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.BlackList;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.tools.database.DatabaseManager;
import com.elneto.caojil.tools.rsa.RSAClientUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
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

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0, "stubs/server-data.json");
        resetStatic(ServerUrls.class, "instance");
        resetStatic(AuthorityState.class, "instance");
        BicycleList.getInstance().clearList();
        BlackList.getInstance().clearList();
        RSAClientUtils.usedModulus = null;
        RSAClientUtils.usedPublicExponent = null;
        // as after an earlier launch of this version, so the built-in host is never put first
        app.getSharedPreferences("versionInfo", Context.MODE_PRIVATE).edit()
                .putInt("versionCode", Utils.getLocalVersionCode(app)).commit();
        setHosts(server.getHost());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        DatabaseManager.getInstance(app).getDatabase().close();
        resetStatic(DatabaseManager.class, "instance");
    }

    protected void setHosts(String... hosts) {
        StringBuilder json = new StringBuilder("[");
        for (String host : hosts) {
            json.append(json.length() > 1 ? "," : "").append("{\"backHost\":\"").append(host).append("\"}");
        }
        app.getSharedPreferences("local_server_config", Context.MODE_PRIVATE).edit()
                .putString("server_config_public_host", json.append("]").toString()).commit();
    }

    protected static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper, which HTTP callbacks post to, until the condition holds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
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

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
