/*
 * Tracks one media playback as a list of played segments plus total buffering time, then uploads a
 * summary. The player calls mediaPlay to open a segment at a position. It closes the segment with
 * mediaStop, mediaStartBuffering or mediaForceStop, and only closed segments longer than one
 * second are kept. For live and ad types the caller's positions are ignored and wall-clock
 * milliseconds since mediaPlay are used instead. saveCurrentState uploads synchronously and close
 * uploads asynchronously; each upload clears the segments and buffering time, and after close the
 * play, stop, buffering and close methods do nothing.
 */
package zallavan.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Media tracking object
 * - use this to control tracking
 *
 */
public class ZallavanMediaItem {

    private ZallavanMediaItem()
    {
        // Empty
    }

    /**
     * settings must not be null, since getType is called on it; live video, live audio and ad
     * items switch to elapsed-time positions.
     */
    public static ZallavanMediaItem createItem(ZallavanMediaSettings settings)
    {
        ZallavanMediaItem item = new ZallavanMediaItem();
        item.settings = settings;
        if (settings.getType().equals(ZallavanMediaSettings.MediaType.VIDEO_LIVE) ||
            settings.getType().equals(ZallavanMediaSettings.MediaType.AUDIO_LIVE) ||
            settings.getType().equals(ZallavanMediaSettings.MediaType.AD))
        {
            item.dummyPlaybackPosition = true;
        }
        return item;
    }

    public void mediaPlay(long playbackPosition)
    {
        if (!sessionValid) return;

        long playPosition = dummyPlaybackPosition ? 0 : playbackPosition;

        playStart = System.currentTimeMillis();
        // Buffering still in progress is added to bufferingTime first, and any segment still open
        // is replaced without being saved.
        mediaStopBuffering();
        currentSegment = new ZallavanSegment();
        currentSegment.first = playPosition;
    }

    public void mediaStop(long playbackPosition)
    {
        if (!sessionValid) return;

        // Construct the correct position
        long playPosition = playbackPosition;
        if (dummyPlaybackPosition) {
            // Example: mediaPlay at clock 10,000 and mediaStop at 12,500 give position 2,500, so
            // the segment becomes [0, 2500].
            playPosition = (playStart != 0) ? (System.currentTimeMillis() - playStart) : 0;
        }
        playStart = 0;

        // Stop buffering too
        mediaStopBuffering();

        // A segment is kept only if it ends after it starts and lasts over 1,000 ms; [5000, 5800]
        // is dropped, and so is one whose stop position is behind its start after a backward seek.
        if (playPosition > 0 && currentSegment != null && currentSegment.first < playPosition) {
            currentSegment.second = playPosition;
            if ((currentSegment.second - currentSegment.first) > 1000)
            {
                segments.add(currentSegment);
            }
        }
        currentSegment = null;
    }

    public void mediaForceStop()
    {
        if (!sessionValid) return;

        // The player's position is not consulted: elapsed wall-clock time is added to the segment
        // start, so a segment from 30,000 open for 4,000 ms becomes [30000, 34000].
        long playPosition = (playStart != 0) ? (System.currentTimeMillis() - playStart) : 0;
        playStart = 0;

        // Stop buffering too
        mediaStopBuffering();

        if (playPosition > 0 && currentSegment != null) {
            currentSegment.second = currentSegment.first + playPosition;
            if ((currentSegment.second - currentSegment.first) > 1000)
            {
                segments.add(currentSegment);
            }
        }
        currentSegment = null;
    }

    public void mediaStartBuffering(long playbackPosition)
    {
        if (!sessionValid) return;

        // Buffering closes the open segment the same way mediaStop does, so playback must resume
        // with a new mediaPlay to start another segment.
        bufferingStart = System.currentTimeMillis();

        // Construct the correct position
        long playPosition = playbackPosition;
        if (dummyPlaybackPosition) {
            playPosition = (playStart != 0) ? (System.currentTimeMillis() - playStart) : 0;
        }
        playStart = 0;

        if (playPosition > 0 && currentSegment != null && currentSegment.first < playPosition) {
            currentSegment.second = playPosition;
            if ((currentSegment.second - currentSegment.first) > 1000)
            {
                segments.add(currentSegment);
            }
        }
        currentSegment = null;
    }

    public void mediaStopBuffering()
    {
        if (!sessionValid) return;

        // Without this guard the raw clock value would be added; repeated calls add nothing
        // because bufferingStart is reset to 0.
        if (bufferingStart != 0) {
            bufferingTime += System.currentTimeMillis() - bufferingStart;
        }
        bufferingStart = 0;
    }

    public void saveCurrentState()
    {
        saveData(false);
    }

    public void close()
    {
        if (!sessionValid) return;

        if (playStart != 0) {
            // An open play ends at its start plus the milliseconds elapsed since mediaPlay.
            mediaForceStop();
        }
        // The session is marked closed before saving, so later tracking calls are ignored while
        // the asynchronous upload is handed off.
        sessionValid = false;
        currentSegment = null;
        bufferingStart = 0;
        saveData(true);
    }

    /**
     * synchronized on the item, so two saves never build and clear the segment list at the same
     * time.
     */
    private synchronized void saveData(boolean async)
    {
        try {
            long playTime = 0;
            JSONArray jsonSegments = new JSONArray();
            for (ZallavanSegment segment : segments) {

                // Calculate total play time
                playTime += (segment.second - segment.first);

                JSONObject jsonSegment = new JSONObject();
                jsonSegment.put("start", segment.first);
                jsonSegment.put("end", segment.second);
                jsonSegments.put(jsonSegment);
            }
            // Nothing is uploaded when no play time was recorded, but the finally block still
            // runs, so buffering time measured without any play is discarded.
            if (playTime <= 0) return;

            Map<String, String> postParameters = new HashMap<String, String>();
            postParameters.put("upload_media_name", settings.getName());
            postParameters.put("upload_media_player_name", settings.getPlayerName());
            postParameters.put("upload_media_player_id", settings.getPlayerID());
            postParameters.put("upload_media_category", settings.getCategory());
            postParameters.put("upload_media_format", settings.getFormat());
            postParameters.put("upload_media_type", settings.getType().name());
            if (settings.getType().equals(ZallavanMediaSettings.MediaType.VIDEO_LIVE) ||
                settings.getType().equals(ZallavanMediaSettings.MediaType.AUDIO_LIVE))
            {
                // Live types report Long.MAX_VALUE as their duration; ads and on-demand types
                // report the duration from their settings.
                postParameters.put("upload_media_duration", "" + Long.MAX_VALUE);
            } else {
                postParameters.put("upload_media_duration", "" + settings.getDuration());
            }
            postParameters.put("upload_media_buffering", "" + bufferingTime);
            postParameters.put("upload_media_time", "" + playTime);
            postParameters.put("upload_media_segments", jsonSegments.toString());

            if (async)
                Zallavan.saveMediaDataAsync(postParameters);
            else
                Zallavan.saveMediaData(postParameters);

        } catch (Exception e) {
            // Ignore exception.
        } finally {
            // Whether the upload succeeded, threw or was skipped, segments and buffering time are
            // reset, so each segment is passed to an upload call at most once.
            bufferingTime = 0;
            segments.clear();
        }
    }

    public ZallavanMediaSettings getSettings() {
        return settings;
    }

    public void setSettings(ZallavanMediaSettings settings) {
        this.settings = settings;
    }

    private ZallavanMediaSettings settings;
    private final List<ZallavanSegment> segments = new ArrayList<ZallavanSegment>();
    /**
     * Clock time when buffering began, or 0 when not buffering.
     */
    private long bufferingStart = 0;
    private long bufferingTime = 0;
    /**
     * Clock time of the last mediaPlay, or 0 when no play is open.
     */
    private long playStart = 0;
    /**
     * Open segment whose first field is its start position and second its end, or null when none
     * is open.
     */
    private ZallavanSegment currentSegment;
    private boolean sessionValid = true;
    private boolean dummyPlaybackPosition = false;
}
