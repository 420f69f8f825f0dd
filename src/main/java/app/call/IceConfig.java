/*
 * Turns a JSON ICE configuration into an unmodifiable list of PeerConnection.IceServer plus the
 * set of hosts from entries flagged metered. fromJson builds each server from its urls and
 * optional username and credential. For metered entries, it passes each URL through turnHost and
 * then normalizeHost to collect bare hostnames. hasTurnServer answers whether any configured URL
 * uses a turn or turns scheme.
 */
package app.call;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public final class IceConfig {
    public static final IceConfig EMPTY =
            new IceConfig(Collections.<PeerConnection.IceServer>emptyList(), Collections.<String>emptySet());

    public final List<PeerConnection.IceServer> iceServers;
    /** Metered (TURN) hosts, lowercased, no port. */
    public final Set<String> meteredHosts;

    /**
     * Both collections are copied before being wrapped, so later changes to the caller's list or
     * set are not seen here. A null argument becomes an empty collection.
     */
    public IceConfig(List<PeerConnection.IceServer> iceServers, Set<String> meteredHosts) {
        this.iceServers = iceServers == null
                ? Collections.<PeerConnection.IceServer>emptyList()
                : Collections.unmodifiableList(new ArrayList<PeerConnection.IceServer>(iceServers));
        this.meteredHosts = meteredHosts == null
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<String>(meteredHosts));
    }

    public final boolean hasTurnServer() {
        for (PeerConnection.IceServer server : iceServers) {
            if (server == null || server.urls == null) {
                continue;
            }
            for (String url : server.urls) {
                if (url == null) {
                    continue;
                }
                // Example: "  TURNS:host:5349" trims and lowercases to "turns:host:5349" and
                // counts as TURN.
                final String normalized = url.trim().toLowerCase(Locale.ROOT);
                if (normalized.startsWith("turn:") || normalized.startsWith("turns:")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static IceConfig fromJson(JSONObject json) {
        final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        final Set<String> meteredHosts = new LinkedHashSet<>();
        // The camelCase key takes precedence, and "ice_servers" is read only when it is absent.
        // With neither key, the result is an empty config. json itself must not be null.
        JSONArray servers = json.optJSONArray("iceServers");
        if (servers == null) {
            servers = json.optJSONArray("ice_servers");
        }
        if (servers == null) {
            return new IceConfig(iceServers, meteredHosts);
        }
        for (int i = 0; i < servers.length(); i++) {
            final JSONObject item = servers.optJSONObject(i);
            if (item == null) {
                continue;
            }
            final List<String> urls = new ArrayList<>();
            final Object rawUrls = item.opt("urls");
            // urls may be either a JSON array or a single string. Any other type leaves the list
            // empty, and the entry is skipped.
            if (rawUrls instanceof JSONArray) {
                final JSONArray urlArray = (JSONArray) rawUrls;
                for (int j = 0; j < urlArray.length(); j++) {
                    urls.add(urlArray.optString(j));
                }
            } else if (rawUrls instanceof String) {
                urls.add((String) rawUrls);
            }
            if (urls.isEmpty()) {
                continue;
            }
            try {
                final PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urls);
                final String username = item.optString("username", "");
                final String credential = item.optString("credential", "");
                // Empty strings are treated as absent, so the builder keeps its defaults.
                if (!username.isEmpty()) {
                    builder.setUsername(username);
                }
                if (!credential.isEmpty()) {
                    builder.setPassword(credential);
                }
                iceServers.add(builder.createIceServer());
            } catch (Exception e) {
                Log.w("IceConfig", "ice server " + urls + ": " + e);
                // An entry whose builder throws is skipped entirely, and its metered hosts are not
                // recorded either.
                continue;
            }
            // Non-TURN URLs yield null from turnHost and add nothing. The LinkedHashSet keeps
            // first-seen order without duplicates.
            if (item.optBoolean("metered", false)) {
                final Set<String> hosts = new LinkedHashSet<>();
                for (String url : urls) {
                    final String host = turnHost(url);
                    if (host != null) {
                        hosts.add(host);
                    }
                }
                meteredHosts.addAll(hosts);
            }
        }
        return new IceConfig(iceServers, meteredHosts);
    }

    /** Extract the host part of a TURN URL ("turn:host:3478?..."), or null for non-TURN URLs. */
    public static String turnHost(String url) {
        if (url == null) {
            return null;
        }
        final String lower = url.trim().toLowerCase(Locale.ROOT);
        final int colon = lower.indexOf(':');
        // A colon at index 0 or no colon at all means there is no scheme.
        if (colon <= 0) {
            return null;
        }
        final String scheme = lower.substring(0, colon);
        if (!"turn".equals(scheme) && !"turns".equals(scheme)) {
            return null;
        }
        // Example: "TURN:Relay.Host:3478?transport=udp" lowercases to the scheme "turn" and the
        // rest "relay.host:3478?transport=udp". The rest is cut at "?" and normalizes to
        // "relay.host".
        String rest = lower.substring(colon + 1);
        final int questionMark = rest.indexOf('?');
        if (questionMark >= 0) {
            rest = rest.substring(0, questionMark);
        }
        return normalizeHost(rest);
    }

    /** Bare lowercased host: strips brackets and a port. */
    public static String normalizeHost(String host) {
        if (host == null) {
            return null;
        }
        final String trimmed = host.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return null;
        }
        // A bracketed IPv6 host such as "[::1]:3478" returns "::1". Without a closing bracket,
        // everything after "[" is kept.
        if (trimmed.charAt(0) == '[') {
            final int end = trimmed.indexOf(']');
            final String bracketed = end > 1 ? trimmed.substring(1, end) : trimmed.substring(1);
            return bracketed.isEmpty() ? null : bracketed;
        }
        final int colon = trimmed.indexOf(':');
        // Example: "host:3478" has one colon and returns "host", while ":3478" leaves an empty
        // host and returns null.
        if (colon < 0 || trimmed.indexOf(':', colon + 1) >= 0) {
            return trimmed; // no port, or a bare IPv6 address
        }
        final String hostOnly = trimmed.substring(0, colon);
        return hostOnly.isEmpty() ? null : hostOnly;
    }
}
