package groups;

/**
 * Notification groups: each has its own channel (ChannelIds.forGroup) and push topic.
 */
public enum NotificationGroup {
    VOLCANOES,
    TSUNAMIS,
    GENERAL;

    /** Group of a push topic: topics naming volcanoes or tsunamis, everything else GENERAL. */
    public static NotificationGroup fromTopic(String topic) {
        String t = topic == null ? "" : topic.toLowerCase(java.util.Locale.ROOT);
        if (t.contains("volcan")) return VOLCANOES;
        if (t.contains("tsunami")) return TSUNAMIS;
        return GENERAL;
    }
}
