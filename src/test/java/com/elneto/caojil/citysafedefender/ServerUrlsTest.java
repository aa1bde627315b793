/*
 * Checks how ServerUrls builds request addresses, first from a list of hosts and then from an
 * exchanged server config, and where it keeps that state. Each test takes the singleton from
 * getInstance(app) and compares its URLs with the server's host. It then reads back the
 * "local_server_config" preferences or a host.txt file to see what was saved. exchangeNextHost
 * moves on to the next host and returns false once none is left.
 */
package com.elneto.caojil.citysafedefender;

import android.content.Context;
import android.os.Environment;

import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.PublicHost;
import com.elneto.caojil.citysafedefender.data.ServerConfig;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ServerUrlsTest extends AppTestBase {

    @Test
    public void urlsComeFromTheStoredHostThenFromTheServerConfig() {
        String base = "http://" + server.getHost();
        ServerUrls urls = ServerUrls.getInstance(app);
        assertEquals(base + "/s/bike/owner/mapper", urls.getGetServerList());
        assertEquals(base + "/s/appversion/checkupdate/1", urls.getCheckUpdate());
        assertEquals(base + "/templates/Login/register.html", urls.getRegistURL());

        ServerConfig config = new ServerConfig();
        config.contextPath = "http://127.0.0.1:9999/other";
        config.serverName = "泸州";
        urls.exchangeConfig(config);
        assertEquals("http://127.0.0.1:9999/other/s/owner/login", urls.getLoginUrl());
        assertEquals("泸州", urls.getArea());
        assertTrue(app.getSharedPreferences("local_server_config", Context.MODE_PRIVATE)
                .getString("server_config_jsonstr", "").contains("9999"));
    }

    @Test
    public void hostsAreTriedInOrderAndAStandbyHostIsKept() {
        // The first host, port 1 on loopback, is used until a switch; only the second host is the
        // running server.
        setHosts("127.0.0.1:1/scps", server.getHost());
        ServerUrls urls = ServerUrls.getInstance(app);
        assertTrue(urls.getGetServerList().startsWith("http://127.0.0.1:1/"));
        assertTrue(urls.exchangeNextHost());
        assertTrue(urls.getGetServerList().startsWith("http://" + server.getHost()));
        // With the first host dropped, only the server's host remains, so no further switch is
        // possible.
        urls.removeDisabledHost();
        assertFalse(urls.exchangeNextHost());

        PublicHost standby = new PublicHost();
        standby.setBackHost("127.0.0.3:8095/scps");
        urls.saveStandbyPublicHost(standby);
        String stored = app.getSharedPreferences("local_server_config", Context.MODE_PRIVATE)
                .getString("server_config_public_host", "");
        // The saved list keeps the current host and adds the standby one, but the host dropped by
        // removeDisabledHost must not come back.
        assertFalse(stored, stored.contains("127.0.0.1:1/"));
        assertTrue(stored, stored.contains(server.getHost()) && stored.contains("127.0.0.3:8095/scps"));
    }

    @Test
    public void aNewerInstalledVersionPutsTheBuiltInHostFirst() {
        // With a stored versionCode of 0, the first URL is not on the server's host, and one
        // switch reaches it.
        app.getSharedPreferences("versionInfo", Context.MODE_PRIVATE).edit().putInt("versionCode", 0).commit();
        String first = ServerUrls.getInstance(app).getGetServerList();
        assertFalse(first, first.contains(server.getHost()));
        assertTrue(ServerUrls.getInstance(app).exchangeNextHost());
        assertTrue(ServerUrls.getInstance(app).getGetServerList().contains(server.getHost()));
    }

    @Test
    public void aStandbyHostWithoutPathOrPortReplacesTheWholeAddress() {
        setHosts(server.getHost(), "127.0.0.4:8095", "127.0.0.5/scps");
        ServerUrls urls = ServerUrls.getInstance(app);
        assertTrue(urls.exchangeNextHost());
        String noPath = urls.getGetServerList();
        assertTrue(noPath, noPath.startsWith("http://127.0.0.4:8095/") && noPath.endsWith("/s/bike/owner/mapper"));
        assertFalse("no path of the host before", noPath.contains("scps"));
        assertTrue(urls.exchangeNextHost());
        assertEquals("http://127.0.0.5/scps/s/bike/owner/mapper", urls.getGetServerList());
        assertEquals("http://127.0.0.5/scps/templates/Login/register.html", urls.getRegistURL());
    }

    @Test
    public void hostsAreKeptInTheAppsOwnFilesAndNotReadFromSharedStorage() throws Exception {
        File shared = new File(Environment.getExternalStorageDirectory(), "CitySafeDefender/host.txt");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), "[{\"backHost\":\"127.0.0.6:8095/scps\"}]".getBytes(StandardCharsets.UTF_8));
        app.getSharedPreferences("local_server_config", Context.MODE_PRIVATE).edit().clear().commit();
        String first = ServerUrls.getInstance(app).getGetServerList();
        assertFalse(first, first.contains("127.0.0.6"));

        // Clearing the cached singleton makes the next getInstance build a fresh object, which
        // reads the hosts set just below.
        resetStatic(ServerUrls.class, "instance");
        setHosts(server.getHost());
        PublicHost standby = new PublicHost();
        standby.setBackHost("127.0.0.3:8095/scps");
        ServerUrls.getInstance(app).saveStandbyPublicHost(standby);
        String own = new String(Files.readAllBytes(new File(app.getFilesDir(), "host.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(own, own.contains("127.0.0.3:8095/scps"));
        // The list written to external storage must keep the content written at the start.
        assertFalse(new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8).contains("127.0.0.3"));
    }
}
