/*
 * Drives the main screen's messages tab under Robolectric against the base class's test server,
 * checking how the server's alarm messages and the local MessageTable cache combine into one list.
 * Each test first seeds the server data through serverMessages and addServerMessage, or the cache
 * through cached and MessageTable.update. It then calls openMessages, which signs in, builds
 * MainActivity, waits for a selected bike and switches to the tab; controller, main and list are
 * set only from that point. Gestures are played as raw touch events on the RefreshLayout, or by
 * calling the SwipeRefreshLayout listener through reflection, and results are read back through
 * count and shown.
 */
package com.elneto.caojil.citysafedefender;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elneto.caojil.citysafedefender.activity.MainActivity;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.Message;
import com.elneto.caojil.citysafedefender.database.MessageTable;
import com.elneto.caojil.citysafedefender.utils.PreferenceUtils;
import com.elneto.caojil.customwidget.RefreshLayout;
import com.elneto.caojil.customwidget.ResourceIds;
import com.elneto.caojil.tools.activity.WebActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The messages tab of a signed-in owner whose bike r1 has alarm messages on the server.
 */
public class MessagesTest extends AppTestBase {

    /**
     * Kept so a test can pause and resume the activity around a bike change or sign-out, as
     * anotherBikeReloadsTheListAndSigningOutEmptiesIt does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The message RecyclerView, null until openMessages runs, so count, shown and the gesture
     * helpers must come after it.
     */
    private RecyclerView list;

    private void openMessages() {
        signIn("13800000001");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The tab is opened only after BicycleList holds a selected bike, so the list is loaded
        // for that bike.
        waitFor("selected bike", () -> BicycleList.getInstance().getSelectedBycle() != null);
        main.findViewById(R.id.message).performClick();
        idleFor(100);
        list = main.findViewById(R.id.message_list);
    }

    /**
     * The array held inside the server's data. Tests add to it or clear it in place to change what
     * the server answers on later requests.
     */
    private JSONArray serverMessages() {
        return server.data().getJSONArray("messages");
    }

    /**
     * Linear search by abnormalId. A missing id throws an AssertionError that names it, so a bad
     * seed fails the test instead of yielding a time.
     */
    private long serverTime(String id) {
        for (Object message : serverMessages()) {
            if (id.equals(((JSONObject) message).getString("abnormalId"))) {
                return ((JSONObject) message).getLongValue("abnormalTime");
            }
        }
        throw new AssertionError(id);
    }

    /**
     * Adds a message for bike r1 and owner o1 with zero coordinates. Its description is 报警 plus
     * the id, so addServerMessage("new", t) shows as 报警new and can be asserted by text.
     */
    private void addServerMessage(String id, long time) {
        serverMessages().add(new JSONObject().fluentPut("abnormalId", id).fluentPut("regiId", "r1")
                .fluentPut("ownerId", "o1").fluentPut("description", "报警" + id).fluentPut("abnormalTime", time)
                .fluentPut("latitude", 0).fluentPut("longitude", 0));
    }

    /** The descriptions shown, top to bottom. */
    private List<String> shown() {
        // Idles first so pending layout passes have bound the rows. Only attached children are
        // read, so this gives the on-screen rows, while count reports every adapter item.
        idleFor(50);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.message_content)).getText().toString());
        }
        return texts;
    }

    private void waitForCount(int expected) {
        try {
            // On timeout the error is rethrown with the adapter count and the shown texts
            // appended, so a failure reports what the list actually held.
            waitFor(expected + " messages", () -> count() == expected);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shown " + count() + " " + shown());
        }
    }

    private int count() {
        return list.getAdapter().getItemCount();
    }

    private void pullToRefresh() throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it and
        // calling onRefresh runs the app's refresh exactly as a completed pull would, without
        // simulating the drag.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(main.findViewById(R.id.refresh_layout))).onRefresh();
    }

    /** An upward drag released on the list, which asks for more. */
    private void pullUp() {
        RefreshLayout layout = main.findViewById(R.id.refresh_layout);
        // Down at y=300, move to y=200, up at y=200: a 100-pixel upward drag. tap uses the same
        // down point with no movement, which the tests expect to load nothing.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 200, 0));
        idleFor(100);
    }

    private void tap() {
        RefreshLayout layout = main.findViewById(R.id.refresh_layout);
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 300, 0));
        idleFor(100);
    }

    /**
     * Built by DatabaseTablesTest.message for bike r1. The description is 缓存 plus the id, so a row
     * from the cache can be told apart from the server's copy of the same message.
     */
    private Message cached(String id, long time) {
        Message message = DatabaseTablesTest.message(id, "r1", time);
        message.setDescription("缓存" + id);
        return message;
    }

    @Test
    public void cachedMessagesShowFirstThenNewerOnesFromTheServerAreMergedAndStored() {
        // The cache holds m3 at its server time, plus "old" 60,000 ms earlier. The expected list
        // has the server's two newer descriptions on top, then the cache's text for m3 (not the
        // server's), then old, newest first.
        MessageTable.update(Arrays.asList(cached("m3", serverTime("m3")), cached("old", serverTime("m3") - 60_000)));
        openMessages();
        waitForCount(4);
        assertEquals(Arrays.asList("车辆在设防状态下发生移动", "车辆离开常用区域", "缓存m3", "缓存old"), shown());
        assertTrue(server.requests().contains("/s/abnormal/list"));
        // getLatest returning m1 shows the rows merged from the server were written to the table.
        assertEquals("m1", MessageTable.getLatest("r1").getAbnormalId());
        assertFalse(main.findViewById(R.id.layout_no_message).isShown());
    }

    @Test
    public void withNothingAnywhereTheEmptyViewShows() {
        // Nothing is cached in this test, so clearing the server's messages leaves no source at
        // all.
        serverMessages().clear();
        openMessages();
        waitFor("empty view", () -> main.findViewById(R.id.layout_no_message).isShown());
    }

    @Test
    public void moreThanAPageOfHistoryIsFetchedPageByPageOnce() {
        long now = serverTime("m1");
        // 250 extra messages, one second apart, starting 100 s before m1. Together with the seed's
        // three that makes 253, and the test expects every one to arrive.
        for (int i = 0; i < 250; i++) {
            addServerMessage("p" + i, now - 100_000 - i * 1000L);
        }
        openMessages();
        waitForCount(253);
        List<String> ids = new ArrayList<>();
        // The list of ids must hold 253 entries, and a HashSet of the same size shows that no
        // message was stored twice.
        for (Message message : MessageTable.getMessage("r1", Long.MAX_VALUE, 1000)) {
            ids.add(message.getAbnormalId());
        }
        assertEquals(253, ids.size());
        assertEquals(253, new java.util.HashSet<>(ids).size());
    }

    @Test
    public void pullToRefreshAsksForNewerMessagesEvenWhenTheCacheWasCurrent() throws Exception {
        // The cache already holds m1 and m2 at their server times. "new", 60 s after m1, is added
        // only after the first answer has settled, so only the pull can bring it; the expected 3
        // rows are the two cached messages plus new.
        MessageTable.update(Arrays.asList(cached("m1", serverTime("m1")), cached("m2", serverTime("m2"))));
        openMessages();
        waitFor("first answer", () -> server.requests().contains("/s/abnormal/list"));
        settle();
        addServerMessage("new", serverTime("m1") + 60_000);
        pullToRefresh();
        waitForCount(3);
        assertEquals("报警new", shown().get(0));
        // When the refresh completes, the indicator must be turned off again.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.refresh_layout)).isRefreshing());
    }

    @Test
    public void pullingUpLoadsOlderMessagesFromTheDatabase() {
        serverMessages().clear();
        List<Message> old = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Twelve cached messages one second apart, with the server emptied. The first load
            // shows 10, one pull-up brings the other 2, and a second pull-up finds none and toasts
            // no_more_data.
            old.add(cached("c" + i, 1_000_000_000_000L - i * 1000L));
        }
        MessageTable.update(old);
        openMessages();
        assertEquals(10, count());
        // the list's footer, which RefreshLayout inflates by its pinned number
        assertEquals(R.layout.listview_footer, ResourceIds.LayoutIds.listview_footer);
        // A release with no drag distance must not count as a pull.
        tap();
        assertEquals("a tap pulls nothing", 10, count());
        pullUp();
        assertEquals(12, count());
        // Records the toast count before the tap, so the next assertion proves the tap showed no
        // toast.
        int toasts = ShadowToast.shownToastCount();
        tap();
        assertEquals("nor does one after a pull", toasts, ShadowToast.shownToastCount());
        pullUp();
        assertEquals(main.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectedAndSelectAllMessagesAreDeletedOnTheServerAndHere() {
        openMessages();
        waitForCount(3);
        main.findViewById(R.id.edit_message).performClick();
        idleFor(50);
        assertTrue(main.findViewById(R.id.bottom_menu).isShown());
        // Selecting row 1 (m2) sets the counter to one item. Deleting must remove m2 from the
        // server and from the list, then close the bottom menu.
        list.getChildAt(1).findViewById(R.id.message_selected).performClick();
        assertEquals("合计：1条", ((TextView) main.findViewById(R.id.select_number)).getText().toString());
        main.findViewById(R.id.bottom_menu).findViewById(R.id.delete).performClick();
        waitForCount(2);
        assertFalse(main.findViewById(R.id.bottom_menu).isShown());
        assertFalse(JSON.toJSONString(serverMessages()).contains("\"m2\""));

        // Re-entering edit mode starts the counter at zero again. Select-all picks the two
        // remaining rows and deletion empties both list and table, yet m4 stays on the server, so
        // only the listed messages are deleted.
        main.findViewById(R.id.edit_message).performClick();
        assertEquals("合计：0条", ((TextView) main.findViewById(R.id.select_number)).getText().toString());
        main.findViewById(R.id.select_all).performClick();
        assertEquals("合计：2条", ((TextView) main.findViewById(R.id.select_number)).getText().toString());
        main.findViewById(R.id.bottom_menu).findViewById(R.id.delete).performClick();
        waitForCount(0);
        assertTrue(server.requests().contains("/s/abnormal/delete"));
        assertTrue(main.findViewById(R.id.layout_no_message).isShown());
        assertEquals(null, MessageTable.getLatest("r1"));
        assertTrue(JSON.toJSONString(serverMessages()).contains("\"m4\""));
    }

    @Test
    public void aSlidRowRevealsItsOwnDelete() {
        openMessages();
        waitForCount(3);
        View row = list.getChildAt(0);
        // slideLeft is the base-class drag helper. After a 50-pixel slide the row rests scrolled
        // by the delete button's width minus one.
        slideLeft(list, row, 50);
        assertEquals(row.findViewById(R.id.delete).getWidth() - 1, row.getScrollX());
        row.findViewById(R.id.delete).performClick();
        waitForCount(2);
        assertEquals(Arrays.asList("车辆离开常用区域", "车辆在设防状态下发生震动"), shown());
    }

    @Test
    public void aRowWithCoordinatesExpandsItsThumbnailWhichOpensTheDetailPage() {
        openMessages();
        waitForCount(3);
        // Row 1 has no coordinates, so clicking it must not show a thumbnail; row 0 (m1) has them
        // and expands one.
        list.getChildAt(1).performClick();
        idleFor(50);
        assertFalse("no coordinates, no thumbnail", list.getChildAt(1).findViewById(R.id.thumb_location).isShown());
        list.getChildAt(0).performClick();
        idleFor(50);
        View thumb = list.getChildAt(0).findViewById(R.id.thumb_location);
        assertTrue(thumb.isShown());
        thumb.performClick();
        Intent detail = nextStarted(main);
        assertEquals(WebActivity.class.getName(), detail.getComponent().getClassName());
        String url = detail.getStringExtra("url");
        assertTrue(url, url.startsWith("http://" + server.getHost() + "/templates/message/mesDetail.html?"));
        // The URL's abnormalTime is m1's server time minus 8 × 3,600,000 = 28,800,000 ms, i.e.
        // eight hours earlier.
        assertTrue(url, url.contains("regiId=r1") && url.contains("latitude=28.8725")
                && url.contains("abnormalTime=" + (serverTime("m1") - 8 * 3600_000L)));
    }

    @Test
    public void anotherBikeReloadsTheListAndSigningOutEmptiesIt() {
        openMessages();
        waitForCount(3);
        // The bike is changed only while the activity is paused, so resume is what must reload the
        // list: one message for r2. Logging out during a second pause leaves it empty on resume.
        controller.pause();
        // as the my-bikes page does when another bike is chosen
        PreferenceUtils.saveSelectedBicycle(app, "r2");
        BicycleList.getInstance().setSelectedBicycleIndex(1);
        controller.resume();
        waitForCount(1);
        assertEquals(Arrays.asList("车辆在设防状态下发生移动"), shown());
        controller.pause();
        AuthorityState.getInstant(app).logout();
        controller.resume();
        assertEquals(0, count());
    }

    @Test
    public void aClickedPushNotificationRefreshesTheOpenTab() {
        openMessages();
        waitForCount(3);
        settle();
        // "pushed" is added after the list has settled, 60 s after m1, so only the refresh
        // triggered by the broadcast can bring it. setPackage limits the broadcast to this app's
        // receivers, and the expected count is 4 with pushed on top.
        addServerMessage("pushed", serverTime("m1") + 60_000);
        MiPushMessage message = new MiPushMessage();
        message.title = "报警";
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra("key_message", message));
        waitForCount(4);
        assertEquals("报警pushed", shown().get(0));
    }
}
