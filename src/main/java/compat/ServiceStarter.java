/*
 * Static wrappers over ContextCompat: both start methods use startForegroundService, which calls
 * Context.startForegroundService on API 26+ and startService below it. checkPermission returns
 * PERMISSION_GRANTED or PERMISSION_DENIED.
 */
package compat;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Starts the app's foreground services and checks the app's own permissions.
 */
public final class ServiceStarter {

    /** Each service started here calls startForeground, so API 26+ starts it as one. */
    public static void start(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }

    public static void startForeground(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
