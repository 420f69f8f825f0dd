/*
 * Each call to create returns a new group object, which the caller must still register with the
 * notification manager before it takes effect.
 */
package androidx.credentials.provider;

import android.app.NotificationChannelGroup;

/**
 * Static wrapper around a platform channel-group constructor.
 */
public final class NetworkChannelGroup {

    public static NotificationChannelGroup create(String name) {
        // The group id is fixed; only the shown name comes from the caller.
        return new NotificationChannelGroup("network", name);
    }
}
