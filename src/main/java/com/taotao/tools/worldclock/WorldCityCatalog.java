/*
 * Holds the fixed table of selectable cities and answers lookups by zone ID: finding an entry,
 * turning an ID into a display name, and listing entries not yet chosen. Every method scans the
 * table in declared order, so pick lists follow that order.
 */
package com.taotao.tools.worldclock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 世界时钟支持的城市列表。
 *
 * <p>固定对照表：城市中文名 + IANA 时区 ID。
 */
final class WorldCityCatalog {

    /**
     * Zone IDs here are unique, so find has at most one match; declared order is kept by all() and
     * notIn.
     */
    private static final WorldCity[] ALL = {
            new WorldCity("Asia/Shanghai", "北京"),
            new WorldCity("Asia/Hong_Kong", "香港"),
            new WorldCity("Asia/Taipei", "台北"),
            new WorldCity("Asia/Tokyo", "东京"),
            new WorldCity("Asia/Seoul", "首尔"),
            new WorldCity("Asia/Singapore", "新加坡"),
            new WorldCity("Asia/Bangkok", "曼谷"),
            new WorldCity("Asia/Kolkata", "新德里"),
            new WorldCity("Asia/Dubai", "迪拜"),
            new WorldCity("Australia/Sydney", "悉尼"),
            new WorldCity("Pacific/Auckland", "奥克兰"),
            new WorldCity("Europe/London", "伦敦"),
            new WorldCity("Europe/Paris", "巴黎"),
            new WorldCity("Europe/Moscow", "莫斯科"),
            new WorldCity("America/New_York", "纽约"),
            new WorldCity("America/Chicago", "芝加哥"),
            new WorldCity("America/Los_Angeles", "洛杉矶"),
            new WorldCity("America/Vancouver", "温哥华"),
            new WorldCity("Pacific/Honolulu", "夏威夷"),
            new WorldCity("America/Sao_Paulo", "圣保罗"),
    };

    /** 默认展示的时区。 */
    static final String[] DEFAULT_IDS = {
            "Asia/Shanghai",
            "Asia/Tokyo",
            "Europe/London",
            "America/New_York",
            "America/Los_Angeles",
    };

    /**
     * Fixed-size view backed by ALL: add or remove throws, and set would overwrite the shared
     * table.
     */
    static List<WorldCity> all() {
        return Arrays.asList(ALL);
    }

    static WorldCity find(String zoneId) {
        for (WorldCity c : ALL) {
            if (c.zoneId.equals(zoneId)) {
                return c;
            }
        }
        return null;
    }

    /**
     * An ID missing from the table falls back to the raw ID text, e.g. "Europe/Berlin" is shown as
     * is.
     */
    static String nameOf(String zoneId) {
        WorldCity c = find(zoneId);
        return c != null ? c.name : zoneId;
    }

    /**
     * A null list throws NullPointerException on the first contains call.
     */
    static List<WorldCity> notIn(List<String> selectedIds) {
        List<WorldCity> left = new ArrayList<>();
        for (WorldCity c : ALL) {
            if (!selectedIds.contains(c.zoneId)) {
                left.add(c);
            }
        }
        return left;
    }

    private WorldCityCatalog() {
    }
}
