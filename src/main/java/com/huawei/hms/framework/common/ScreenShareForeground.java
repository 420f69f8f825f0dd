/*
 * Promotes the given service to a foreground service that shows notification under a fixed id,
 * declared as the media-projection type; this three-argument startForeground needs API 29 or
 * later.
 */
package com.huawei.hms.framework.common;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Static wrapper around a platform foreground-service call.
 */
public final class ScreenShareForeground {

    public static void start(Service service, Notification notification) {
        // The id is the screen share's notification id; the type matches the service's
        // foregroundServiceType in the manifest.
        service.startForeground(379479, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
