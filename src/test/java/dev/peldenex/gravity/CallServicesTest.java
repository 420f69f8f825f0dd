/*
 * Checks that OngoingCallService and ScreenCastService follow a call's life. A native call joined
 * through NativeCallPluginTest.joinCall brings up the ongoing service with its notification and a
 * held wake lock. A web call starts the same service through the CallAudio plugin without a wake
 * lock. stopOngoingCall tears the service down and clears show-when-locked, and for a native call
 * it also sends call_leave. A refused startForeground must stop the service and report back to
 * CallEngine or to the page.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import dev.peldenex.gravity.call.CallEngine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

public class CallServicesTest extends HostTestBase {
    private MainActivity activity;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        // Every test goes through the activity's bridge, so it is started before anything else.
        activity = host.start(MainActivity.class, null);
        app = shadowOf(activity.getApplication());
    }

    @Test
    public void ongoingCallServiceHoldsANativeCallUntilTheCallEnds() throws Exception {
        CallEngine engine = NativeCallPluginTest.joinCall(host);
        // The service starts asynchronously, so this polls every 10 ms for up to 10 seconds,
        // delivering pending service starts each time.
        for (long end = System.currentTimeMillis() + 10000; host.service(OngoingCallService.class) == null && System.currentTimeMillis() < end; Thread.sleep(10)) host.deliverServices();
        // The content intent opens the native call's conversation c1, not the page URL.
        Notification n = shadowOf(host.context.getSystemService(NotificationManager.class)).getNotification(51730);
        assertEquals("/chat?c=c1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("pushUrl"));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        host.call("CallAudio", "startOngoingCall", new JSONObject().put("url", "/chat?c=web"));
        // While a native call holds the service, the page's startOngoingCall starts no second
        // service.
        assertNull(app.peekNextStartedService());
        // Show-over-lock-screen is turned on so the later check proves that stopping clears it.
        MainActivity.setShowOverLockScreen(activity, true);
        host.call("CallAudio", "stopOngoingCall", new JSONObject());
        // Stopping leaves the native call, so the server receives call_leave for call k1.
        host.awaitReceived("call_leave", "k1");
        for (long end = System.currentTimeMillis() + 10000; host.service(OngoingCallService.class) != null && System.currentTimeMillis() < end; Thread.sleep(10)) host.deliverServices();
        assertFalse(lock.isHeld());
        assertFalse(shadowOf(activity).getShowWhenLocked());
        // Leaving clears the engine's pending call id.
        assertEquals(null, engine.pendingCallId);
    }

    @Test
    public void webCallStartsAndStopsTheOngoingCallService() throws Exception {
        host.call("CallAudio", "startOngoingCall", new JSONObject().put("url", "/chat?c=web"));
        Intent started = app.peekNextStartedService();
        assertEquals("/chat?c=web", started.getStringExtra("url"));
        host.deliverServices();
        // A web call creates no wake lock.
        assertNull(ShadowPowerManager.getLatestWakeLock());

        MainActivity.setShowOverLockScreen(activity, true);
        host.call("CallAudio", "stopOngoingCall", new JSONObject());
        // Stopping a web call is a stopService on OngoingCallService.
        assertEquals(OngoingCallService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        host.idle();
        assertFalse(shadowOf(activity).getShowWhenLocked());
    }

    @Test
    public void refusedForegroundStartsHandTheCallBackAndEndTheWebShare() throws Exception {
        CallEngine engine = CallEngine.getInstance();
        // The flag is set by hand so that its reset, when startForeground throws, can be observed.
        engine.foregroundServiceStarted = true;
        ServiceController<OngoingCallService> ongoing = Robolectric.buildService(OngoingCallService.class, new Intent()).create();
        shadowOf(ongoing.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        ongoing.startCommand(0, 1);
        // The flag is cleared asynchronously, so the test waits for it.
        host.until(() -> !engine.foregroundServiceStarted);
        assertFalse(engine.foregroundServiceStarted);
        assertTrue(shadowOf(ongoing.get()).isStoppedBySelf());

        String ended = host.listen("CallAudio", "screenEnded");
        // ScreenCastService reports through its static pluginBridge. Pointing it at a sender of
        // the live CallAudio plugin lets the failure reach the page as screenEnded.
        ScreenCastService.pluginBridge = ((CallAudioPlugin) activity.getBridge().getPlugin("CallAudio").getInstance()).new ScreenFrameSender();
        ServiceController<ScreenCastService> cast = Robolectric.buildService(ScreenCastService.class, new Intent()).create();
        shadowOf(cast.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        cast.startCommand(0, 1);
        host.awaitEvents(ended, 1);
        assertTrue(shadowOf(cast.get()).isStoppedBySelf());
    }
}
