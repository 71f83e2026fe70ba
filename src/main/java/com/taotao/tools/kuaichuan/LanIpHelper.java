/*
 * Finds the device's IPv4 address for LAN sharing by walking the network interfaces that are up
 * and not loopback. An address on an interface whose name starts with wlan, ap or wifi is returned
 * at once. Otherwise the first other non-127 IPv4 address seen is kept as a fallback. Returns null
 * when no address qualifies or the enumeration throws.
 */
package com.taotao.tools.kuaichuan;

import androidx.annotation.Nullable;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

/**
 * 获取可被同一局域网/热点下其他设备访问的 IPv4 地址（优先 wlan/ap）。
 */
final class LanIpHelper {
    private LanIpHelper() {}

    /**
     * @return 例如 "192.168.2.1"；无可用地址时 null
     */
    @Nullable
    static String getLanIpv4() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            if (nis == null) {
                return null;
            }
            String fallback = null;
            for (NetworkInterface ni : Collections.list(nis)) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                // The name is lowercased, so WLAN0 and wlan0 both count as preferred.
                String name = ni.getName() == null ? "" : ni.getName().toLowerCase();
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()) {
                        continue;
                    }
                    String host = addr.getHostAddress();
                    if (host == null || host.startsWith("127.")) {
                        continue;
                    }
                    if (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("wifi")) {
                        return host;
                    }
                    // For example, if rmnet0 is listed before wlan0, rmnet0's address is kept only
                    // until wlan0's address is found and returned.
                    if (fallback == null) {
                        fallback = host;
                    }
                }
            }
            return fallback;
        } catch (Exception ignored) {
            return null;
        }
    }
}
