/*
 * Exercises the PresenceLocation plugin through the shared test host. start launches a service
 * that takes location fixes and posts them with a bearer token to postUrl. After a 401 it
 * refreshes the token pair through refreshUrl. It reports fixes, rotated tokens and its own end as
 * plugin events, and it stops by itself at expiresAtMs. The other tests cover the permission
 * prompt behind start and update, and the request for a battery-optimisation exemption.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

public class PresenceLocationTest extends HostTestBase {
    /**
     * Both location permissions, granted together so that start needs no prompt.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();

    private JSONObject options(String accessToken) throws Exception {
        // Builds every request's settings against the test server: the deadline lies 60 s ahead,
        // and fixes closer than 1000 ms apart are dropped. The first test's timing is built around
        // these two numbers.
        return new JSONObject().put("postUrl", host.server.url("/api/v1/presence/location"))
                .put("refreshUrl", host.server.url("/api/v1/auth/refresh"))
                .put("accessToken", accessToken).put("refreshToken", host.server.refreshToken)
                .put("expiresAtMs", System.currentTimeMillis() + 60_000).put("minIntervalMs", 1000);
    }

    @Test
    public void startedServicePostsFixesRefreshesOn401AndStopsAtTheDeadline() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        host.start(MainActivity.class, null);
        String location = host.listen("PresenceLocation", "location");
        String tokens = host.listen("PresenceLocation", "tokens");
        String stopped = host.listen("PresenceLocation", "stopped");

        assertTrue(host.call("PresenceLocation", "start", options("stale")).getBoolean("success"));
        host.deliverServices();
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 1)); main.idle();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 3)); main.idle(); // inside minIntervalMs
        Thread.sleep(1100); // the service's clock
        main.idleFor(Duration.ofMillis(1100)); // the location provider's clock
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 5)); main.idle(); // network: 3x
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 7)); main.idle();
        // Counts every recorded request, because the server also sees calls outside presence and
        // auth, which the filter below removes.
        host.until(() -> host.server.received().size() >= 5);

        List<JSONObject> got = host.server.received();
        got.removeIf(r -> !r.optString("path").matches("/api/v1/(presence|auth).*"));
        // Four requests remain: the lat 1 fix with the stale token, the refresh, the same fix
        // retried with the new token, and the lat 7 fix. The lat 3 fix fell inside minIntervalMs,
        // and the network fix was not posted.
        assertEquals(4, got.size());
        assertEquals("Bearer stale", got.get(0).getString("authorization"));
        assertEquals("/api/v1/auth/refresh", got.get(1).getString("path"));
        // The refresh request carries no Authorization header.
        assertFalse(got.get(1).has("authorization"));
        assertEquals("Bearer " + host.server.accessToken, got.get(2).getString("authorization"));
        assertEquals(got.get(0).getString("body"), got.get(2).getString("body"));
        assertEquals(7.0, new JSONObject(got.get(3).getString("body")).getDouble("lat"), 0);
        List<JSONObject> fixes = host.events(location);
        // Two location events; the first is for lat 1 and keeps the accuracy of 5 that fix sets.
        assertEquals(2, fixes.size());
        assertEquals(1.0, fixes.get(0).getDouble("lat"), 0);
        assertEquals(5.0, fixes.get(0).getDouble("accuracy"), 0);
        // The refresh also emits the new token pair as a tokens event.
        JSONObject rotated = host.awaitEvents(tokens, 1).get(0);
        assertEquals(host.server.accessToken, rotated.getString("access_token"));
        assertEquals(host.server.refreshToken, rotated.getString("refresh_token"));

        assertTrue(host.events(stopped).isEmpty());
        // Advancing the main looper 61 s moves past the 60 s deadline set in options, which fires
        // the stopped event.
        main.idleFor(Duration.ofSeconds(61));
        assertFalse(host.events(stopped).isEmpty());
    }

    @Test
    public void withoutPermissionStartAsksAndRejectsWhenDeniedThenStartsOnceGrantedAndStops() throws Exception {
        host.start(MainActivity.class, null);
        String stopped = host.listen("PresenceLocation", "stopped");
        // update has no prompt of its own: without the permission it fails at once with this
        // message.
        assertEquals("Location permission denied", host.call("PresenceLocation", "update", options("a")).getJSONObject("error").getString("message"));

        // send returns the call id, so answerPermissions can answer the prompt that start raises.
        // Denying it leaves no service started.
        host.answerPermissions(host.send("PresenceLocation", "start", options("a")), false);
        assertNull(shadowOf(app).peekNextStartedService());

        JSONObject reply = host.answerPermissions(host.send("PresenceLocation", "start", options("a")), true);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        host.deliverServices();
        assertTrue(host.events(stopped).isEmpty());

        // stop ends the running service, which fires exactly one stopped event.
        host.call("PresenceLocation", "stop", new JSONObject());
        host.deliverServices();
        assertEquals(1, host.events(stopped).size());
    }

    @Test
    public void batteryExemptionIsRequestedOnlyWhenNotIgnoring() throws Exception {
        host.start(MainActivity.class, null);
        // The app starts out not exempt, so the call opens the exemption request screen for this
        // package and reports requested.
        JSONObject asked = host.call("PresenceLocation", "requestIgnoreBatteryOptimizations", new JSONObject()).getJSONObject("data");
        assertFalse(asked.getBoolean("ignoring"));
        assertTrue(asked.getBoolean("requested"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:dev.peldenex.gravity", settings.getDataString());

        // Once the power manager reports the exemption, the call opens nothing and reports
        // requested as false.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("dev.peldenex.gravity", true);
        JSONObject exempt = host.call("PresenceLocation", "requestIgnoreBatteryOptimizations", new JSONObject()).getJSONObject("data");
        assertTrue(exempt.getBoolean("ignoring"));
        assertFalse(exempt.getBoolean("requested"));
    }

    /**
     * Builds a fix with longitude lat + 1 and accuracy 5, stamped with the current wall-clock and
     * elapsed-realtime clocks.
     */
    private static Location fix(String provider, double lat) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lat + 1);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
