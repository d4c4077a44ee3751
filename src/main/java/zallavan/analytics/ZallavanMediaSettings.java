/*
 * Holds the descriptive fields of one media item, which ZallavanMediaItem reads when building its
 * upload parameters and when deciding on elapsed-time positions. Getters never return null:
 * missing strings read as empty and a missing type as VIDEO_ON_DEMAND. Setters store null as
 * given, and the getters substitute the defaults on read.
 */
package zallavan.analytics;

public class ZallavanMediaSettings {

    /**
     * VIDEO_LIVE, AUDIO_LIVE and AD make media items use elapsed time as position, and the two
     * live types also upload Long.MAX_VALUE as duration.
     */
    public enum  MediaType {
        VIDEO_ON_DEMAND,
        VIDEO_LIVE,
        AUDIO_ON_DEMAND,
        AUDIO_LIVE,
        AD
    }

    public ZallavanMediaSettings(
            String name,
            long duration,
            String playerName,
            String playerID,
            String category,
            MediaType type,
            String format)
    {
        this.name = (name == null)? "" : name;
        this.duration = duration;
        this.playerName = (playerName == null)? "" : playerName;
        this.playerID = (playerID == null)? "" : playerID;
        this.category = (category == null)? "" : category;
        this.type = (type == null)? MediaType.VIDEO_ON_DEMAND : type;
        this.format = (format == null)? "" : format;
    }

    /**
     * Leaves every string and the type null and duration 0; the getters supply the empty-string
     * and VIDEO_ON_DEMAND defaults.
     */
    public ZallavanMediaSettings()
    {
    }

    public MediaType getType() {
        return (type == null)? MediaType.VIDEO_ON_DEMAND : type;
    }

    public String getCategory() {
        return (category == null)? "" : category;
    }

    public long getDuration() {
        return duration;
    }

    public String getFormat() {
        return (format == null)? "" : format;
    }

    public String getName() {
        return (name == null)? "" : name;
    }

    public String getPlayerID() {
        return (playerID == null)? "" : playerID;
    }

    public String getPlayerName() {
        return (playerName == null)? "" : playerName;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * No default or range check applies; the value is uploaded as given for on-demand and ad types
     * and ignored for live types.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    private String name;
    private long duration;
    private String playerName;
    private String playerID;
    private String category;
    private MediaType type;
    private String format;
}
