/*
 * Immutable pairing of a time-zone ID with its display name.
 */
package com.taotao.tools.worldclock;

/** 可选城市。 */
final class WorldCity {
    final String zoneId;
    final String name;

    WorldCity(String zoneId, String name) {
        this.zoneId = zoneId;
        this.name = name;
    }
}
