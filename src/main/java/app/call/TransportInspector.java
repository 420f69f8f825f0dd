/*
 * Describes a network by its transport types and holds the default-network callback that
 * SignalSocket registers and removes. describeNetwork asks ConnectivityManager for the network's
 * capabilities. It returns a NetworkSnapshot listing wifi, cellular and wired in that fixed order.
 */
package app.call;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public final class TransportInspector {

    public final Context context;
    /**
     * Shared by every SignalSocket built with this inspector; it is null when no callback is
     * registered or registration failed.
     */
    public NetworkMonitor callback;

    public TransportInspector(Context context) {
        this.context = context;
    }

    public final NetworkSnapshot describeNetwork(Object network) {
        Set<String> transports = new LinkedHashSet<>();
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // An object that is not a Network, including null, gets no capabilities and therefore
            // an empty transport set.
            NetworkCapabilities caps = (cm == null || !(network instanceof Network))
                    ? null : cm.getNetworkCapabilities((Network) network);
            if (caps != null) {
                boolean wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                boolean cell = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                boolean eth = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                Set<String> names = new LinkedHashSet<>();
                if (wifi) {
                    names.add("wifi");
                }
                if (cell) {
                    names.add("cellular");
                }
                if (eth) {
                    names.add("wired");
                }
                transports.addAll(names);
            }
        } catch (Throwable t) {
            Log.w("CallSignal", "capabilities: " + t);
        }
        return new NetworkSnapshot(network, transports);
    }
}
