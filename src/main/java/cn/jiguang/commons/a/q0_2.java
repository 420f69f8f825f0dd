/*
 * b loads a content thumbnail at the given size, and f promotes a service to the foreground with
 * the microphone service type.
 */
package cn.jiguang.commons.a;

import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import java.io.IOException;

/**
 * Static wrappers around platform thumbnail and foreground-service calls.
 */
public final class q0_2 {

    /**
     * No cancellation signal is passed; a failed load surfaces as an IOException.
     */
    public static Bitmap b(ContentResolver resolver, Uri uri, Size size) throws IOException {
        return resolver.loadThumbnail(uri, size, null);
    }

    /**
     * The three-argument startForeground with a type needs API 29.
     */
    public static void f(Service service, Notification notification) {
        // The id is the ongoing call's notification id; the type matches the service's
        // foregroundServiceType in the manifest.
        service.startForeground(51730, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
