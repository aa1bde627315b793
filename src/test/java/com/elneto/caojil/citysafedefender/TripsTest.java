/*
 * Tests the trips tab of MainActivity and its TrackExpandListAdapter. Trips come from the server's
 * "trips" array or from TrackTable, the list groups them by day with the newest first, and
 * addresses come from reverse geocoding of the stored coordinates. openTrips signs in, waits for a
 * selected bike and opens the tab. After that, shown, rows and count read the adapter directly,
 * while onScreen reads the laid-out child views. Times are offsets from day2, so this month's
 * trips land on known dates.
 */
package com.elneto.caojil.citysafedefender;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elneto.caojil.citysafedefender.activity.MainActivity;
import com.elneto.caojil.citysafedefender.adapter.TrackExpandListAdapter;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.Track;
import com.elneto.caojil.citysafedefender.database.TrackTable;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.customwidget.RefreshLayout;
import com.elneto.caojil.tools.activity.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The trips tab of a signed-in owner whose bike r1 made trips this month.
 */
public class TripsTest extends AppTestBase {

    private MainActivity main;
    private ExpandableListView list;
    /** 01:00 on the 2nd of this month */
    private final long day2 = Utils.getCurrentMonthStart().getTimeInMillis() + 25 * 3600_000L;

    private JSONArray serverTrips() {
        return server.data().getJSONArray("trips");
    }

    /** The places the stand-in geocoder knows, as "lat,lng". */
    private static final String[] PLACES = {"28.8717,105.4424", "28.9133,105.4380", "28.7731,105.3714"};

    /**
     * Adds a finished trip of bike r1 lasting the given minutes. from and to index PLACES, whose
     * "lat,lng" is split into the begin and end coordinates.
     */
    private void addServerTrip(String id, long begin, int minutes, double distance, int from, int to) {
        serverTrips().add(new JSONObject().fluentPut("id", id).fluentPut("regiId", "r1").fluentPut("beginTime", begin)
                .fluentPut("endTime", begin + minutes * 60_000L).fluentPut("distance", distance).fluentPut("isFinish", 1)
                .fluentPut("beginLat", PLACES[from].split(",")[0]).fluentPut("beginLng", PLACES[from].split(",")[1])
                .fluentPut("endLat", PLACES[to].split(",")[0]).fluentPut("endLng", PLACES[to].split(",")[1]));
    }

    /** Two trips on the 2nd, one on the 3rd. */
    private void thisMonthsTrips() {
        // Trip a starts at 01:00 on the 3rd, b at 03:00 on the 2nd and c at 01:00 on the 2nd.
        // Their distances 7.5, 6.2 and 20 km add up to the 33.7 km the total must show.
        serverTrips().clear();
        addServerTrip("a", day2 + 24 * 3600_000L, 30, 7.5, 0, 2);
        addServerTrip("b", day2 + 2 * 3600_000L, 25, 6.2, 1, 0);
        addServerTrip("c", day2, 90, 20, 2, 1);
    }

    private void openTrips() {
        signIn("13800000001");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("selected bike", () -> BicycleList.getInstance().getSelectedBycle() != null);
        main.findViewById(R.id.track).performClick();
        idleFor(100);
        list = main.findViewById(R.id.track_list);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Day headers and the rows' start times, in the list's order. */
    private List<String> shown() {
        // Group views carry the day header and each child adds its R.id.time text, so the result
        // runs header, its rows, next header, and so on.
        idleFor(50);
        List<String> items = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            items.add(((TextView) adapter.getGroupView(group, true, null, list)).getText().toString());
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                items.add(text(adapter.getChildView(group, child, false, null, list), R.id.time));
            }
        }
        return items;
    }

    /** The rows as the list's adapter makes them. */
    private List<View> rows() {
        idleFor(50);
        List<View> rows = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                rows.add(adapter.getChildView(group, child, false, null, list));
            }
        }
        return rows;
    }

    /**
     * The header is the date as yyyy.MM.dd followed by the weekday name. DAY_OF_WEEK runs from 1
     * for Sunday to 7 for Saturday, so subtracting 1 indexes the weekdays array from 0.
     */
    private String header(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return DateFormat.format("yyyy.MM.dd", time)
                + main.getResources().getStringArray(R.array.weekdays)[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * A time on today's date shows only kk:mm:ss, with hours 01 to 24; any other day gets MM-dd in
     * front.
     */
    private String startTime(long time) {
        return DateFormat.format(Utils.isInOneDay(System.currentTimeMillis(), time) ? "kk:mm:ss" : "MM-dd kk:mm:ss", time).toString();
    }

    private void waitForRows(int count) {
        try {
            // On timeout the failure is rethrown with the real row count and the list's contents.
            waitFor(count + " trips", () -> count() == count);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": " + count() + " " + shown());
        }
    }

    @Test
    public void theMonthsTripsComeFromTheServerGroupedByDay() {
        thisMonthsTrips();
        openTrips();
        waitForRows(3);
        // Days and rows run newest first: the 3rd with a, then the 2nd with b at 03:00 above c at
        // 01:00.
        assertEquals(Arrays.asList(header(day2 + 24 * 3600_000L), startTime(day2 + 24 * 3600_000L),
                header(day2), startTime(day2 + 2 * 3600_000L), startTime(day2)), shown());
        // Row 2 is c, the 90-minute trip of 20 km.
        View last = rows().get(2);
        assertEquals("90" + main.getString(R.string.minute), text(last, R.id.duration));
        assertEquals("20.0km", text(last, R.id.distance));
        int month = Calendar.getInstance().get(Calendar.MONTH);
        assertEquals((month + 1) + main.getString(R.string.month), text(main.getWindow().getDecorView(), R.id.current_month));
        // MONTH counts from 0, so the current label is month + 1 and the previous one is (month +
        // 11) % 12 + 1; in January month 0 gives 12.
        assertEquals((month + 11) % 12 + 1 + main.getString(R.string.month), text(main.getWindow().getDecorView(), R.id.pre_month));
        // The current month has no later month to go to.
        assertFalse(main.findViewById(R.id.next_month).isShown());
        waitFor("distance", () -> "33.7km".equals(text(main.getWindow().getDecorView(), R.id.total_distance)));
        assertEquals(3, TrackTable.getTrack("r1", 0, Long.MAX_VALUE, 10).size());
        assertFalse(main.findViewById(R.id.layout_no_distance).isShown());
    }

    @Test
    public void withoutTripsTheEmptyViewShows() {
        serverTrips().clear();
        openTrips();
        waitFor("empty view", () -> main.findViewById(R.id.layout_no_distance).isShown());
        // 8000 ms later the empty view must still be shown.
        idleFor(8000);
        assertTrue(main.findViewById(R.id.layout_no_distance).isShown());
    }

    @Test
    public void anotherMonthIsReadFromTheDatabase() {
        thisMonthsTrips();
        Calendar previous = Utils.getCurrentMonthStart();
        previous.add(Calendar.MONTH, -1);
        // The table gets a trip on the 5th of the previous month that the server's list does not
        // hold.
        long earlier = previous.getTimeInMillis() + 4 * 24 * 3600_000L;
        TrackTable.update(DatabaseTablesTest.track("p", "r1", earlier));
        openTrips();
        waitForRows(3);
        main.findViewById(R.id.pre_month).performClick();
        waitForRows(1);
        assertEquals(Arrays.asList(header(earlier), startTime(earlier)), shown());
        // From an earlier month the next-month button is shown and leads back to the three rows.
        assertTrue(main.findViewById(R.id.next_month).isShown());
        main.findViewById(R.id.next_month).performClick();
        waitForRows(3);
    }

    @Test
    public void positionsComeFromTheReverseGeocoderAndAreStored() {
        thisMonthsTrips();
        openTrips();
        waitForRows(3);
        String[] names = {"四川省泸州市江阳区泸州市人民政府", "四川省泸州市龙马潭区龙马潭区政府", "四川省泸州市纳溪区纳溪区政府"};
        // names[i] belongs to PLACES[i]. Rows a (0 to 2), b (1 to 0) and c (2 to 1) give their
        // start and end names in this order, and TrackTable must hold the same addresses in the
        // same order.
        List<String> expected = Arrays.asList(names[0], names[2], names[1], names[0], names[2], names[1]);
        waitFor("addresses", () -> {
            List<String> positions = new ArrayList<>();
            for (View row : rows()) {
                positions.add(text(row, R.id.start_position));
                positions.add(text(row, R.id.end_position));
            }
            return expected.equals(positions);
        });
        List<String> stored = new ArrayList<>();
        for (Track track : TrackTable.getTrack("r1", 0, Long.MAX_VALUE, 10)) {
            stored.add(track.getBeginPosition());
            stored.add(track.getEndPosition());
        }
        assertEquals(expected, stored);
    }

    @Test
    public void tripsWaitingTogetherForTheGeocoderEachGetTheirOwnAddresses() {
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three tracks on one day end at the three PLACES. All three child views are requested
            // before the 100 ms idle, and each track must still get the address of its own end.
            Track track = DatabaseTablesTest.track("g" + i, "r1", day2 + i * 60_000L);
            track.setEndLat(PLACES[i].split(",")[0]);
            track.setEndLng(PLACES[i].split(",")[1]);
            tracks.add(track);
        }
        ExpandableListView parent = new ExpandableListView(app);
        TrackExpandListAdapter adapter = new TrackExpandListAdapter(app, Arrays.asList("day"),
                Arrays.asList(tracks), parent);
        parent.setAdapter(adapter);
        for (int i = 0; i < 3; i++) {
            adapter.getChildView(0, i, false, null, parent);
        }
        idleFor(100);
        assertEquals("四川省泸州市江阳区泸州市人民政府", tracks.get(0).getEndPosition());
        assertEquals("四川省泸州市龙马潭区龙马潭区政府", tracks.get(1).getEndPosition());
        assertEquals("四川省泸州市纳溪区纳溪区政府", tracks.get(2).getEndPosition());
    }

    @Test
    public void eachAddressRedrawsItsOwnDayAndAnUnreadableEndIsSkipped() {
        // The first pass leaves the tracks without positions, so start addresses are looked up.
        // The second sets a begin position and end coordinates, so only end addresses are.
        for (boolean ends : new boolean[]{false, true}) {
            List<List<Track>> days = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                Track track = DatabaseTablesTest.track("d" + i, "r1", day2 + i * 24 * 3600_000L);
                if (ends) {
                    track.setBeginPosition("起点");
                    track.setEndLat(PLACES[i].split(",")[0]);
                    track.setEndLng(PLACES[i].split(",")[1]);
                }
                days.add(new ArrayList<>(Arrays.asList(track)));
            }
            if (ends) {
                // This extra track on the 3rd has a latitude that is not a plain number; it comes
                // first in its day, which must still be redrawn.
                Track unreadable = DatabaseTablesTest.track("x", "r1", day2 + 24 * 3600_000L + 60_000L);
                unreadable.setBeginPosition("起点");
                unreadable.setEndLat("北纬28.87");
                unreadable.setEndLng("105.44");
                days.get(1).add(0, unreadable);
            }
            ExpandableListView parent = new ExpandableListView(app);
            TrackExpandListAdapter adapter = new TrackExpandListAdapter(app, Arrays.asList("day 2", "day 3"), days, parent);
            parent.setAdapter(adapter);
            HashSet<Integer> redrawn = new HashSet<>();
            // A group collapse is taken as the sign of a redraw, so the set collects each redrawn
            // day; both days must appear.
            parent.setOnGroupCollapseListener(redrawn::add);
            for (int group = 0; group < days.size(); group++) {
                for (int child = 0; child < days.get(group).size(); child++) {
                    adapter.getChildView(group, child, false, null, parent);
                }
            }
            idleFor(100);
            assertEquals((ends ? "end" : "start") + " addresses", new HashSet<>(Arrays.asList(0, 1)), redrawn);
        }
    }

    @Test
    public void refreshAsksForNewerTripsAndPullingUpReadsOlderOnesFromTheDatabase() throws Exception {
        serverTrips().clear();
        List<Track> stored = new ArrayList<>();
        // Twelve trips a minute apart from 01:00 on the 2nd. The list shows 10 at first, and the
        // upward drag below brings the other 2.
        for (int i = 0; i < 12; i++) {
            stored.add(DatabaseTablesTest.track("s" + i, "r1", day2 + 60_000L * i));
        }
        TrackTable.update(stored);
        openTrips();
        waitForRows(10);
        RefreshLayout layout = main.findViewById(R.id.refresh_layout);
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 200, 0));
        waitFor("older trips", () -> TripsTest.this.count() == 12);
        idleFor(1100);

        addServerTrip("new", day2 + 3600_000L, 10, 1.5, 0, 1);
        // The refresh listener of SwipeRefreshLayout is private, so it is read by reflection and
        // called directly, as a pull-down would.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
        waitFor("newer trip", () -> count() == 13);
        // The new trip at 02:00 on the 2nd is later than all twelve, which run from 01:00 to
        // 01:11, so it becomes the first row after the day header.
        assertEquals(startTime(day2 + 3600_000L), shown().get(1));
    }

    private int count() {
        int count = 0;
        // Sums the rows of all groups; day headers are not counted.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            count += list.getExpandableListAdapter().getChildrenCount(i);
        }
        return count;
    }

    /** Day headers and the rows' start times as the list lays them out on screen. */
    private List<String> onScreen() {
        idleFor(50);
        List<String> items = new ArrayList<>();
        // Only laid-out children are read. A plain TextView is a day header, and anything else is
        // a row whose R.id.time is read.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            items.add(item instanceof TextView ? ((TextView) item).getText().toString() : text(item, R.id.time));
        }
        return items;
    }

    /**
     * The tall screen qualifier lets every header and row be laid out at once, so onScreen sees
     * the whole list.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void selectedTripsAreDeletedOnTheServerAndHere() {
        serverTrips().clear();
        // Trips on the 4th, 3rd and 2nd give three days of one row each. Row 1 is b on the 3rd,
        // and deleting it removes that day's header too.
        addServerTrip("a", day2 + 48 * 3600_000L, 30, 7.5, 0, 2);
        addServerTrip("b", day2 + 24 * 3600_000L, 25, 6.2, 1, 0);
        addServerTrip("c", day2, 90, 20, 2, 1);
        openTrips();
        waitForRows(3);
        main.findViewById(R.id.edit_message).performClick();
        rows().get(1).findViewById(R.id.item_selected).performClick();
        assertEquals("合计：1条", text(main.getWindow().getDecorView(), R.id.select_number));
        main.findViewById(R.id.bottom_menu).findViewById(R.id.delete).performClick();
        waitForRows(2);
        assertEquals(Arrays.asList(header(day2 + 48 * 3600_000L), startTime(day2 + 48 * 3600_000L), header(day2), startTime(day2)),
                onScreen());
        assertEquals(2, serverTrips().size());

        main.findViewById(R.id.edit_message).performClick();
        // Edit mode starts again with nothing selected, and select_all then picks both remaining
        // rows.
        assertEquals("合计：0条", text(main.getWindow().getDecorView(), R.id.select_number));
        main.findViewById(R.id.select_all).performClick();
        assertEquals("合计：2条", text(main.getWindow().getDecorView(), R.id.select_number));
        main.findViewById(R.id.bottom_menu).findViewById(R.id.delete).performClick();
        waitForRows(0);
        assertEquals(Arrays.asList(), onScreen());
        // After the last delete the empty view shows, and neither the server nor the table keeps a
        // trip.
        assertTrue(main.findViewById(R.id.layout_no_distance).isShown());
        assertEquals(0, serverTrips().size());
        assertTrue(TrackTable.getTrack("r1", 0, Long.MAX_VALUE, 10).isEmpty());
    }

    @Test
    public void aTripOpensItsDetailPage() {
        thisMonthsTrips();
        openTrips();
        waitForRows(3);
        // Row 1 is b, so the detail URL carries its id, bike r1, its start at day2 + 2 h and its
        // distance 6.2.
        rows().get(1).performClick();
        Intent detail = nextStarted(main);
        assertEquals(WebActivity.class.getName(), detail.getComponent().getClassName());
        String url = detail.getStringExtra("url");
        assertTrue(url, url.startsWith("http://" + server.getHost() + "/templates/message/tourLineDes.html?"));
        assertTrue(url, url.contains("id=b") && url.contains("regiId=r1") && url.contains("imeiId=860000000000001")
                && url.contains("beginTime=" + (day2 + 2 * 3600_000L)) && url.contains("distance=6.2"));
    }
}
