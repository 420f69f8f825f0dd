// Stands in for JPushMessageReceiver of the JPush (Jiguang) Android SDK, the base of the app's JPush
// receiver. It is fed by the broadcast a sender builds: action ACTION with the app's package as
// category, extra EXTRA_TYPE "notification" (EXTRA_TITLE, EXTRA_CONTENT, EXTRA_EXTRA) or else a
// custom message (EXTRA_EXTRA). Nothing is delivered while push is stopped.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVER_MESSAGE";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_EXTRA = "extra";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction()) || JPushInterface.isPushStopped(context)) return;
        if ("notification".equals(intent.getStringExtra(EXTRA_TYPE))) {
            NotificationMessage message = new NotificationMessage();
            message.notificationTitle = intent.getStringExtra(EXTRA_TITLE);
            message.notificationContent = intent.getStringExtra(EXTRA_CONTENT);
            message.notificationExtras = intent.getStringExtra(EXTRA_EXTRA);
            onNotifyMessageArrived(context, message);
        } else {
            CustomMessage message = new CustomMessage();
            message.extra = intent.getStringExtra(EXTRA_EXTRA);
            onMessage(context, message);
        }
    }

    /**
     * Only this and onNotifyMessageArrived are ever called here; the JPush SDK's receiver has
     * further callbacks, such as onRegister and onNotifyMessageOpened, that this class lacks.
     */
    public void onMessage(Context context, CustomMessage message) {}

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {}
}
