/*
 * The JSON body is built once in run() from the fields fixed at construction, so a retry sends the
 * identical fix, while the service supplies the URL, the token and the post itself.
 */
package dev.peldenex.gravity;

import org.json.JSONObject;

/** Uploads one location fix; on HTTP 401 refreshes the access token and retries once. */
public final class LocationUploadTask implements Runnable {
    public final PresenceLocationService service;

    public final double latitude;

    public final double longitude;

    public final Float accuracy;

    public final Float heading;

    public LocationUploadTask(PresenceLocationService service, double latitude, double longitude, Float accuracy, Float heading) {
        this.service = service;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.heading = heading;
    }

    @Override
    public final void run() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("lat", latitude);
            obj.put("lon", longitude);
            // A null accuracy or heading omits the key instead of sending null; present floats are
            // widened to double for JSONObject.
            if (accuracy != null) {
                obj.put("accuracy", (double) accuracy.floatValue());
            }
            if (heading != null) {
                obj.put("heading", (double) heading.floatValue());
            }
            int code = service.postJson(service.postUrl, service.accessToken, obj);
            // The retry reads service.accessToken again after refreshTokens returns true; its
            // status code is ignored, so a second failure is not retried.
            if (code == 401 && service.refreshTokens()) {
                service.postJson(service.postUrl, service.accessToken, obj);
            }
        } catch (Exception e) {
            // Any exception ends this fix here; nothing is requeued by this task.
            cn.jpush.android.ab.g.c("fix upload failed (next fix retries): ", "PresenceLocation", e);
        }
    }
}
