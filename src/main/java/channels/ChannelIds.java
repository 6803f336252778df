/*
 * Maps notification channel ids to their name and description string resources, and picks the
 * channel id for a quake magnitude or a notification group. The ids are plain strings shared by
 * all three methods. Each id that forMagnitude or forGroup can return has a case in info;
 * channel_low_priority is described there but returned by neither.
 */
package channels;

import com.garmetec.garmetec.R;

import groups.NotificationGroup;

/**
 * Notification channel ids and their name/description strings.
 */
public final class ChannelIds {

    /**
     * Pair of string resource ids; the constructor is package-private, so code outside this
     * package only gets instances from info.
     */
    public static final class ChannelInfo {
        public final int nameRes;
        public final int descRes;

        ChannelInfo(int nameRes, int descRes) {
            this.nameRes = nameRes;
            this.descRes = descRes;
        }
    }

    /** Name and description of a channel id, null for an unknown id. */
    public static ChannelInfo info(String channelId) {
        // A string switch throws NullPointerException on a null channelId, so only non-null
        // unknown ids reach the default.
        switch (channelId) {
            case "channel_default": return new ChannelInfo(R.string.channel_default_name, R.string.channel_default_desc);
            case "channel_low_priority": return new ChannelInfo(R.string.channel_low_priority_name, R.string.channel_low_priority_desc);
            case "channel_tsunamis": return new ChannelInfo(R.string.channel_tsunamis_name, R.string.channel_tsunamis_desc);
            case "c_volcanoes": return new ChannelInfo(R.string.channel_volcanoes_name, R.string.channel_volcanoes_desc);
            case "c_quakes_std_low": return new ChannelInfo(R.string.channel_quakes_low_name, R.string.channel_quakes_low_desc);
            case "c_quakes_std_high": return new ChannelInfo(R.string.channel_quakes_high_name, R.string.channel_quakes_high_desc);
            case "c_m2": return new ChannelInfo(R.string.channel_m2_name, R.string.channel_m2_desc);
            case "c_m3": return new ChannelInfo(R.string.channel_m3_name, R.string.channel_m3_desc);
            case "c_m4": return new ChannelInfo(R.string.channel_m4_name, R.string.channel_m4_desc);
            case "c_m5": return new ChannelInfo(R.string.channel_m5_name, R.string.channel_m5_desc);
            case "c_m6": return new ChannelInfo(R.string.channel_m6_name, R.string.channel_m6_desc);
            case "c_m7": return new ChannelInfo(R.string.channel_m7_name, R.string.channel_m7_desc);
            default: return null;
        }
    }

    /**
     * Quake channel for a magnitude: with perMagnitude one of c_m2..c_m7 (whole magnitude, clamped),
     * else c_quakes_std_high from M5 and c_quakes_std_low below.
     */
    public static String forMagnitude(double magnitude, boolean perMagnitude) {
        if (perMagnitude)
            return "c_m" + Math.max(2, Math.min(7, (int) Math.floor(magnitude)));
        // The bound is inclusive: 5.0 is high and 4.99 is low.
        return magnitude >= 5.0 ? "c_quakes_std_high" : "c_quakes_std_low";
    }

    public static String forGroup(NotificationGroup group) {
        switch (group) {
            case VOLCANOES: return "c_volcanoes";
            case TSUNAMIS: return "channel_tsunamis";
            // Every group other than VOLCANOES and TSUNAMIS shares the default channel.
            default: return "channel_default";
        }
    }
}
