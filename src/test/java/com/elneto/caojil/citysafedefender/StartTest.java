package com.elneto.caojil.citysafedefender;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.elneto.caojil.citysafedefender.activity.GuideActivity;
import com.elneto.caojil.citysafedefender.activity.LoginActivity;
import com.elneto.caojil.citysafedefender.activity.SplashActivity;
import com.elneto.caojil.tools.database.DatabaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void applicationCreatesTheFourTables() {
        List<String> tables = new ArrayList<>();
        Cursor cursor = DatabaseManager.getInstance(app).getDatabase()
                .rawQuery("select name from sqlite_master where type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        assertTrue(tables.toString(), tables.containsAll(java.util.Arrays.asList("message", "bicycle", "track_trip", "user_head_image")));
    }

    @Test
    public void firstLaunchOpensTheGuideAfterTheDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("update check", () -> server != null);
        idleFor(2000);
        assertNull(nextStarted(splash));
        idleFor(1500);
        Intent next = nextStarted(splash);
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
