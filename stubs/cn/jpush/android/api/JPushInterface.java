// Stands in for JPushInterface of the JPush (Jiguang) Android SDK, which no registry serves here and
// whose push servers can't be had. Its state is kept in the app's own storage (prefs jpush_standin):
// the registration id, made once per install by the first init after JCollectionAuth.setAuth(ctx,
// true), and whether push is stopped (JPushMessageReceiver then delivers nothing).
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class JPushInterface {
    static volatile boolean debugMode;

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean("auth", false) || prefs.contains("rid")) return;
        // The id is a random UUID's 32 hex digits made on the device; the JPush SDK gets its
        // registration id from its servers instead.
        String rid = UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString("rid", rid).apply();
        if (debugMode) Log.d("JPush", "registered rid=" + rid);
    }

    /** "" until init has registered this install. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("rid", "");
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }
}
