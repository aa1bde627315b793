package com.elneto.caojil.citysafedefender;

import android.content.Context;

import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.PublicHost;
import com.elneto.caojil.citysafedefender.data.ServerConfig;

import org.junit.Test;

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
        setHosts("127.0.0.1:1/scps", server.getHost());
        ServerUrls urls = ServerUrls.getInstance(app);
        assertTrue(urls.getGetServerList().startsWith("http://127.0.0.1:1/"));
        assertTrue(urls.exchangeNextHost());
        assertTrue(urls.getGetServerList().startsWith("http://" + server.getHost()));
        urls.removeDisabledHost();
        assertFalse(urls.exchangeNextHost());

        PublicHost standby = new PublicHost();
        standby.setBackHost("127.0.0.3:8095/scps");
        urls.saveStandbyPublicHost(standby);
        String stored = app.getSharedPreferences("local_server_config", Context.MODE_PRIVATE)
                .getString("server_config_public_host", "");
        assertFalse(stored, stored.contains("127.0.0.1:1/"));
        assertTrue(stored, stored.contains(server.getHost()) && stored.contains("127.0.0.3:8095/scps"));
    }

    @Test
    public void aNewerInstalledVersionPutsTheBuiltInHostFirst() {
        app.getSharedPreferences("versionInfo", Context.MODE_PRIVATE).edit().putInt("versionCode", 0).commit();
        String first = ServerUrls.getInstance(app).getGetServerList();
        assertFalse(first, first.contains(server.getHost()));
        assertTrue(ServerUrls.getInstance(app).exchangeNextHost());
        assertTrue(ServerUrls.getInstance(app).getGetServerList().contains(server.getHost()));
    }
}
