package xyz.syvoro.livetv;

/**
 * One entry in the list. Only name, group, url and plutoId are fixed at construction; region and
 * the guide fields below are filled in later.
 */
public class Channel {
    public final String name;
    public final String group;
    public final String url;
    /**
     * Null for channels with no Pluto id. Such channels never get guide text or "What's On"
     * entries.
     */
    public final String plutoId; // Pluto channel id, for now/next-up guide data
    public String region = "Other"; // Alberta / Canada / USA / Other
    // Filled in once the guide loads:
    public String nowTitle;   // what's on now
    public String nowUntil;   // when it ends
    public String nextTitle;  // what's up next

    public Channel(String name, String group, String url) {
        this(name, group, url, null);
    }

    public Channel(String name, String group, String url, String plutoId) {
        this.name = name;
        this.group = group;
        this.url = url;
        this.plutoId = plutoId;
    }

    // The category used for grouping/tab filtering in the UI.
    public String category() {
        // Surrounding spaces are trimmed, so " News" and "News" fall in the same category.
        return (group == null || group.trim().isEmpty()) ? "Other" : group.trim();
    }
}
