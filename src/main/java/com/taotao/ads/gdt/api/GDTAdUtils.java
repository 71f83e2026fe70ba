package com.taotao.ads.gdt.api;

import com.taotao.ads.gdt.env.GDTEnv;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers shared by the GDT ad classes.
 */
public final class GDTAdUtils {

    /** Channel number for a store the table below does not list. */
    public static final int CHANNEL_OTHER = 999;

    /** This app's own numbering of the stores it ships to, reported to the ad SDK at init. */
    private static final Map<String, Integer> CHANNELS = new HashMap<>();

    static {
        CHANNELS.put("huawei", 1);
        CHANNELS.put("xiaomi", 2);
        CHANNELS.put("oppo", 3);
        CHANNELS.put("vivo", 4);
        CHANNELS.put("tencent", 5);
        CHANNELS.put("baidu", 6);
        CHANNELS.put("360", 7);
        CHANNELS.put("meizu", 8);
        CHANNELS.put("honor", 9);
    }

    private GDTAdUtils() {
    }

    public static boolean isShouldCheckDownload() {
        return GDTEnv.shouldCheckDownload;
    }

    /** The number of a channel name (case ignored); CHANNEL_OTHER for null or unknown names. */
    public static int convertToChannelId(String channel) {
        if (channel == null) {
            return CHANNEL_OTHER;
        }
        Integer id = CHANNELS.get(channel.trim().toLowerCase(Locale.ROOT));
        return id != null ? id : CHANNEL_OTHER;
    }
}
