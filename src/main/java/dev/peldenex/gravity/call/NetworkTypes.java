/*
 * Normalizes a network type: trimmed and lowercased, blank or "unknown" becomes null, and
 * "ethernet" becomes "wired".
 */
package dev.peldenex.gravity.call;

import java.util.Locale;

public final class NetworkTypes {
    public static String normalizeNetworkType(String netType) {
        if (netType == null) return null;
        String n = netType.trim().toLowerCase(Locale.ROOT);
        if (n.isEmpty() || "unknown".equals(n)) return null;
        if ("ethernet".equals(n)) return "wired";
        return n;
    }

}
