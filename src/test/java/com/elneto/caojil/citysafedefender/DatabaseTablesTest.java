/*
 * Checks the four static table helpers by writing rows and reading them back: messages, tracks,
 * bicycles and avatar sync state. The builders message and track fill in every other field from
 * the key and time, so each test only states what its query depends on. The assertions pin down
 * how each table keys its rows, which bounds its time queries include, how its pages are ordered
 * and capped, and what its delete calls remove.
 */
package com.elneto.caojil.citysafedefender;

import com.elneto.caojil.citysafedefender.data.Bicycle;
import com.elneto.caojil.citysafedefender.data.Message;
import com.elneto.caojil.citysafedefender.data.Track;
import com.elneto.caojil.citysafedefender.data.UserHeadInfo;
import com.elneto.caojil.citysafedefender.database.BicycleTable;
import com.elneto.caojil.citysafedefender.database.MessageTable;
import com.elneto.caojil.citysafedefender.database.TrackTable;
import com.elneto.caojil.citysafedefender.database.UserHeadImageTable;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The four tables as the Application hands them to DatabaseManager.manageTable.
 */
public class DatabaseTablesTest extends AppTestBase {

    /**
     * Builds a message keyed by abnormal id and bike regiId. The description is "d" plus the id,
     * so a replaced row can be told apart: id "b" starts as "db".
     */
    static Message message(String id, String regiId, long time) {
        Message message = new Message();
        message.setAbnormalId(id);
        message.setRegiId(regiId);
        message.setAbnormalTime(time);
        message.setDescription("d" + id);
        return message;
    }

    /**
     * Builds a track that lasts one minute, so begin 100 gives end 60100. The coordinates are
     * fixed because no test reads them.
     */
    static Track track(String id, String regiId, long begin) {
        Track track = new Track();
        track.setId(id);
        track.setRegiId(regiId);
        track.setBeginTime(begin);
        track.setEndTime(begin + 60_000);
        track.setBeginLat("28.87");
        track.setBeginLng("105.44");
        return track;
    }

    @Test
    public void messagesUpsertByBikeAndIdAndPageByTime() {
        // Id "a" is used under two bikes, so the table must key on bike and id together; otherwise
        // the r2 row would replace the r1 row.
        MessageTable.update(Arrays.asList(message("a", "r1", 100), message("b", "r1", 200),
                message("c", "r1", 300), message("a", "r2", 400)));
        Message changed = message("b", "r1", 200);
        changed.setDescription("changed");
        // Same bike and id as an existing row, so this update must replace it; the page below
        // still holds only two rows before 300.
        MessageTable.update(changed);

        assertEquals("a", MessageTable.getLatest("r2").getAbnormalId());
        // getMessage returns rows strictly older than the given time, newest first: at 300, bike
        // r1 gives b (200) and then a (100), and c at 300 is left out.
        List<Message> page = MessageTable.getMessage("r1", 300, 10);
        assertEquals(2, page.size());
        assertEquals("changed", page.get(0).getDescription());
        assertEquals("a", page.get(1).getAbnormalId());
        // The count caps the page: three r1 rows are older than 301, but only one comes back.
        assertEquals(1, MessageTable.getMessage("r1", 301, 1).size());
        // A bike with no messages gives null rather than an empty message.
        assertNull(MessageTable.getLatest("r9"));

        // Time 200 is kept, so the bound is exclusive: only r1's "a" at 100 goes, and c and b
        // remain, newest first.
        MessageTable.deleteBefore(200);
        assertEquals(Arrays.asList("c", "b"), ids(MessageTable.getMessage("r1", 1000, 10)));
        MessageTable.delete(message("c", "r1", 300));
        // Latest means the greatest time, so removing c leaves b.
        assertEquals("b", MessageTable.getLatest("r1").getAbnormalId());
    }

    /**
     * Keeps the list order, so a single equality check covers both membership and order.
     */
    private static List<String> ids(List<Message> messages) {
        String[] ids = new String[messages.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = messages.get(i).getAbnormalId();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void tracksRangeExcludesBothBoundsAndPositionsUpdateInPlace() {
        TrackTable.update(Arrays.asList(track("1", "r1", 100), track("2", "r1", 150), track("3", "r1", 200)));
        // Both bounds are exclusive: of the tracks at 100, 150 and 200, only 150 lies between 100
        // and 200.
        List<Track> between = TrackTable.getTrack("r1", 100, 200, 10);
        assertEquals(1, between.size());
        assertEquals("2", between.get(0).getId());
        // All three tracks fall in 0 to 1000, and the last argument caps the result at two.
        assertEquals(2, TrackTable.getTrack("r1", 0, 1000, 2).size());

        Track located = track("2", "r1", 150);
        located.setBeginPosition("江阳区");
        // updatePosition matches the stored row by its id and writes the begin position into it;
        // the range query reads it back from that same row.
        TrackTable.updatePosition(located);
        assertEquals("江阳区", TrackTable.getTrack("r1", 100, 200, 10).get(0).getBeginPosition());
        // Latest is the track with the largest begin time, which is 200.
        assertEquals("3", TrackTable.getLatest("r1").getId());

        TrackTable.delete(Arrays.asList(track("3", "r1", 200)));
        assertEquals("2", TrackTable.getLatest("r1").getId());
    }

    @Test
    public void bicyclesAreKeptUntilCleared() {
        Bicycle bicycle = new Bicycle();
        bicycle.setRegiId("r1");
        bicycle.setPlateNo("泸A12345");
        bicycle.setTransactPersonNo("510502199001010011");
        bicycle.setState(1);
        BicycleTable.insert(Arrays.asList(bicycle));
        // Called with null, getBicycle returns the one bike stored here, with every field kept.
        List<Bicycle> stored = BicycleTable.getBicycle(null);
        assertEquals(1, stored.size());
        assertEquals("泸A12345", stored.get(0).getPlateNo());
        assertEquals("510502199001010011", stored.get(0).getTransactPersonNo());
        assertEquals(1, stored.get(0).getState());
        // clearTable empties the table; no other call removes bicycles in this test.
        BicycleTable.clearTable();
        assertTrue(BicycleTable.getBicycle(null).isEmpty());
    }

    @Test
    public void headImageSyncStateUpsertsByOwnerAndKeepsThePath() {
        UserHeadInfo head = new UserHeadInfo();
        head.setOnwerId("o1");
        head.setLocalPath("/sdcard/o1.png");
        head.setSyncState(4);
        // First write for owner o1 stores the path and state 4.
        UserHeadImageTable.updateSyncState(head);
        head.setLocalPath("/elsewhere.png");
        head.setSyncState(1);
        head.setFileId("f1");
        // Second write for the same owner sets a new state and file id, but the assertions below
        // show that the stored local path stays the first one.
        UserHeadImageTable.updateSyncState(head);

        UserHeadInfo stored = UserHeadImageTable.getHeadImage("o1");
        assertEquals(1, stored.getSyncState());
        assertEquals("f1", stored.getFileId());
        assertEquals("/sdcard/o1.png", stored.getLocalPath());
        assertNull(UserHeadImageTable.getHeadImage("o2"));

        Message ofOwner = message("a", "r1", 100);
        ofOwner.setOwnerId("o1");
        // delete takes a Message and removes the avatar row of that message's owner id.
        UserHeadImageTable.delete(ofOwner);
        assertNull("the owner's avatar row is gone", UserHeadImageTable.getHeadImage("o1"));
    }
}
