/*
 * Exercises ZallavanMediaItem and ZallavanMediaSettings by reading back what reached the Zallavan
 * sender, which logs each parameter map as one JSON line. An item collects the segments played
 * between mediaPlay and mediaStop. saveCurrentState sends them with the total time, name, type and
 * duration, then starts afresh. Closing sends what was played, and any call after that sends
 * nothing.
 */
package zallavan.analytics;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.quarator.cbeebiesgetcreative.TestApp;
import zallavan.analytics.ZallavanMediaSettings.MediaType;

@RunWith(RobolectricTestRunner.class)
public class ZallavanMediaItemTest {

    /** What Zallavan was given to send. */
    private static List<JSONObject> sent() throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        for (String line : TestApp.logs("Zallavan")) sent.add(new JSONObject(line));
        return sent;
    }

    private static JSONObject segment(JSONObject sent, int index) throws Exception {
        // The segments come as a JSON array inside a string, so they are parsed a second time.
        return new JSONArray(sent.getString("upload_media_segments")).getJSONObject(index);
    }

    private static ZallavanMediaItem item(MediaType type) {
        return ZallavanMediaItem.createItem(new ZallavanMediaSettings("Painting song", 90000, "player", "p1", "music", type, "mp4"));
    }

    @Test
    public void sendsThePlayedSegmentsOfAnItem() throws Exception {
        ZallavanMediaItem item = item(MediaType.VIDEO_ON_DEMAND);
        item.mediaPlay(5000);
        item.mediaStop(6200);
        item.mediaPlay(10000);
        item.mediaStop(12500);
        item.saveCurrentState();
        JSONObject sent = sent().get(0);
        // 1200 ms from 5000 to 6200 plus 2500 ms from 10000 to 12500 gives 3700.
        assertEquals("3700", sent.getString("upload_media_time"));
        assertEquals("[{\"start\":5000,\"end\":6200},{\"start\":10000,\"end\":12500}]", sent.getString("upload_media_segments"));
        assertEquals("Painting song", sent.getString("upload_media_name"));
        assertEquals("VIDEO_ON_DEMAND", sent.getString("upload_media_type"));
        assertEquals("90000", sent.getString("upload_media_duration"));

        item.mediaPlay(20000);
        item.mediaStop(22000);
        item.saveCurrentState();
        // Only the segment played since the last save is sent, so saving clears what was already
        // sent.
        assertEquals("[{\"start\":20000,\"end\":22000}]", sent().get(1).getString("upload_media_segments"));
    }

    @Test
    public void dropsShortSegmentsAndSendsNothingUnplayed() throws Exception {
        ZallavanMediaItem item = item(MediaType.AUDIO_ON_DEMAND);
        item.saveCurrentState();
        item.mediaPlay(5000);
        item.mediaStop(6000);
        // This 1000 ms segment is dropped while the 1200 ms one in the first test is kept, so the
        // cut-off lies between them.
        item.saveCurrentState();
        assertTrue(sent().isEmpty());
    }

    @Test
    public void liveItemsTimeThemselves() throws Exception {
        ZallavanMediaItem item = item(MediaType.VIDEO_LIVE);
        item.mediaPlay(500000);
        Thread.sleep(1100);
        // 999999 is ignored for a live item: its segment runs from 0 to the time elapsed since
        // play, here at least the 1100 ms slept.
        item.mediaStop(999999);
        item.saveCurrentState();
        JSONObject sent = sent().get(0);
        assertEquals(0, segment(sent, 0).getLong("start"));
        long end = segment(sent, 0).getLong("end");
        assertTrue(String.valueOf(end), end >= 1100 && end < 10000);
        // Live items report Long.MAX_VALUE as their duration instead of the 90000 in the settings.
        assertEquals(String.valueOf(Long.MAX_VALUE), sent.getString("upload_media_duration"));
    }

    @Test
    public void buffersForceStopsAndCloses() throws Exception {
        ZallavanMediaItem item = item(MediaType.VIDEO_ON_DEMAND);
        item.mediaStartBuffering(30000);
        Thread.sleep(200);
        item.mediaPlay(30000);
        Thread.sleep(1100);
        item.mediaForceStop();
        item.close();
        // The line may appear after close returns, so this polls up to 100 × 20 ms.
        for (int i = 0; i < 100 && sent().isEmpty(); i++) Thread.sleep(20);
        JSONObject sent = sent().get(0);
        assertTrue(sent.getString("upload_media_buffering"), Long.parseLong(sent.getString("upload_media_buffering")) >= 200);
        assertEquals(30000, segment(sent, 0).getLong("start"));
        // With no stop position given, the segment ends at 30000 plus the time played, at least
        // the 1100 ms slept.
        assertTrue(segment(sent, 0).getLong("end") >= 31100);

        item.mediaPlay(0);
        item.mediaStop(5000);
        item.saveCurrentState();
        item.close();
        // Leaves time for any late send before checking that the closed item sent nothing more.
        Thread.sleep(100);
        assertEquals(1, sent().size());

        item = item(MediaType.VIDEO_ON_DEMAND);
        item.mediaPlay(30000);
        Thread.sleep(1100);
        // close without a stop still ends the open segment and sends it.
        item.close();
        for (int i = 0; i < 100 && sent().size() < 2; i++) Thread.sleep(20);
        assertEquals(30000, segment(sent().get(1), 0).getLong("start"));
        assertTrue(segment(sent().get(1), 0).getLong("end") >= 31100);
    }

    @Test
    public void settingsNeverAnswerNull() {
        ZallavanMediaSettings settings = new ZallavanMediaSettings(null, 0, null, null, null, null, null);
        assertEquals(MediaType.VIDEO_ON_DEMAND, settings.getType());
        // The joined string is empty only if every getter returns an empty string, since a null
        // would add the text null.
        assertEquals("", settings.getName() + settings.getPlayerName() + settings.getPlayerID() + settings.getCategory() + settings.getFormat());
        settings = new ZallavanMediaSettings();
        assertEquals("", settings.getName() + settings.getPlayerName() + settings.getPlayerID() + settings.getCategory() + settings.getFormat());
        assertEquals(MediaType.VIDEO_ON_DEMAND, settings.getType());
    }
}
