// Stands in for JCollectionAuth of the JPush (Jiguang) Android SDK: the user's consent, kept in the
// app's own storage; JPushInterface.init registers only once it is given.
package cn.jiguang.api.utils;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public final class JCollectionAuth {
    public static void setAuth(Context context, boolean auth) {
        JPushInterface.prefs(context).edit().putBoolean("auth", auth).apply();
    }
}
