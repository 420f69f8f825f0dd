/*
 * Thin static wrappers over Android channel and content APIs; each builds or queries with the
 * arguments given, and i does nothing.
 */
package cn.jiguang.av;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Static wrappers around platform notification-channel and content-query calls.
 */
public final class a0_2 {

    public static void i() {
    }

    public static NotificationChannelGroup d(String name) {
        // The group id is fixed; only the shown name comes from the caller.
        return new NotificationChannelGroup("background", name);
    }

    public static NotificationChannel c(int importance, String id, String name) {
        // The channel constructor takes the importance last.
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Uses the Bundle form of query with no cancellation signal; the returned Cursor may be null
     * and must be closed by the caller.
     */
    public static Cursor e(ContentResolver resolver, Uri uri, String[] projection, Bundle queryArgs) {
        return resolver.query(uri, projection, queryArgs, null);
    }
}
