/*
 * Tests the full-screen incoming-call screen. ring() saves a pending call and shows the ring
 * notification, keeping its full-screen intent; show() then launches IncomingCallActivity with
 * that intent as the system would. The tests cover the caller display, which calls the screen
 * accepts, avatar loading, the camera preview, answering (including on the lock screen) and
 * declining. Telemetry posts to the host's server serve as evidence.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.TextView;

import app.call.PendingCallStore;
import app.call.RadialGlowDrawable;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.CallEvent;
import dev.peldenex.gravity.call.IncomingCallActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public class IncomingCallActivityTest extends HostTestBase {
    private NotificationManager nm;
    /**
     * The full-screen intent captured by the most recent ring(); show() reuses it.
     */
    private Intent screen;

    @Before
    public void setUp() throws Exception {
        nm = host.context.getSystemService(NotificationManager.class);
    }

    /** A call push as the push services save it, then the ring CallNotifier shows for it. */
    private JSONObject ring(String callId, String media) throws Exception {
        // The control token is FarPeer.jwt over CallTestBase.U1 claims, and the ring ack URL
        // points at the host's server.
        JSONObject data = new JSONObject().put("call_id", callId).put("conversation_id", "c1").put("media", media)
                .put("actor_name", "ada lovelace").put("url", "/chat?c=c1").put("control", FarPeer.jwt(CallTestBase.U1))
                .put("ring_url", host.base() + "/api/v1/push/ring-ack");
        PendingCallStore.savePending(host.context, data);
        CallNotifier.showIncomingRing(host.context, "Ada", "calling", "/chat?c=c1", "ada lovelace", callId,
                null, null, null, null);
        Notification n = shadowOf(nm).getNotification(CallNotifier.NOTIFICATION_ID);
        // The saved intent is the one wrapped in the notification's full-screen PendingIntent.
        screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        return data;
    }

    /** Starts the ring screen as the system does from the ring's full-screen intent. */
    private ActivityController<IncomingCallActivity> show() {
        ActivityController<IncomingCallActivity> c = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup();
        // Idles so work posted during setup runs before the asserts.
        host.idle();
        return c;
    }

    private static String text(IncomingCallActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void ringScreenShowsCallerWithGlowAndPulsesAndClosesWhenTheRingEnds() throws Exception {
        ring("k1", "audio");
        IncomingCallActivity a = show().get();

        assertFalse(a.isFinishing());
        assertEquals("ada lovelace", text(a, R.id.ring_name));
        // "ada lovelace" gives the initials "AL".
        assertEquals("AL", text(a, R.id.ring_initials));
        assertEquals("Voice call", text(a, R.id.ring_kind));
        assertTrue(a.findViewById(R.id.ring_gradient).getBackground() instanceof RadialGlowDrawable);
        assertEquals(6, a.animators.size());
        assertEquals(1.6f, a.findViewById(R.id.ring_pulse1).getScaleX(), 0.01f);
        // The screen reports itself shown with "shown mode=native".
        host.awaitReceived("/api/v1/telemetry/client-error", "shown mode=native");

        // Ending the ring closes the screen, which reports "closed CANCELLED".
        CallNotifier.cancelRing(host.context, "k1");
        host.idle();
        assertTrue(a.isFinishing());
        host.awaitReceived("closed CANCELLED");
    }

    @Test
    public void ringScreenShowsOnlyTheRingingCallAndReshowsOnNewIntent() throws Exception {
        ring("k1", "video");
        android.content.SharedPreferences prefs = host.context.getSharedPreferences("gravity_call_pending", 0);
        // While k1 rings, an intent for k2 finishes its screen at once.
        Intent other = new Intent(host.context, IncomingCallActivity.class).putExtra("callId", "k2");
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, other).setup().get().isFinishing());
        long saved = prefs.getLong("saved_at", 0);
        // Moving saved_at 61 seconds back makes the screen close for that pending call; the
        // timestamp is restored afterwards.
        prefs.edit().putLong("saved_at", saved - 61000).commit();
        assertTrue(show().get().isFinishing());
        prefs.edit().putLong("saved_at", saved).commit();

        ActivityController<IncomingCallActivity> c = show();
        assertFalse(c.get().isFinishing());
        assertEquals("Video call", text(c.get(), R.id.ring_kind));
        // The same intent delivered again keeps the screen open, logged with reason=new_intent;
        // another call's intent closes it.
        c.newIntent(screen);
        assertFalse(c.get().isFinishing());
        host.awaitReceived("reason=new_intent");
        c.newIntent(other);
        assertTrue(c.get().isFinishing());

        // Once the ring is cancelled the screen will not show again. After the pending call is
        // cleared it still closes, even with RINGING recorded.
        CallNotifier.cancelRing(host.context, "k1");
        assertTrue(show().get().isFinishing());
        PendingCallStore.clearPending(host.context, "k1");
        CallEvent.record("k1", CallEvent.CallOutcome.RINGING);
        assertTrue(show().get().isFinishing());
    }

    @Test
    public void callerPhotoFromTheAvatarUrlReplacesTheInitials() throws Exception {
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // A separate server serves the PNG once as the avatar.
        okhttp3.mockwebserver.MockWebServer avatars = new okhttp3.mockwebserver.MockWebServer();
        avatars.enqueue(new okhttp3.mockwebserver.MockResponse().setBody(new okio.Buffer().write(png.toByteArray())));
        // Saving again replaces the pending data from ring() with a copy that includes the avatar
        // URL.
        PendingCallStore.savePending(host.context, ring("k1", "audio").put("avatar", avatars.url("/a.png").toString()));
        IncomingCallActivity a = show().get();

        View photoView = a.findViewById(R.id.ring_photo);
        // Waits until the photo shows, since it appears only after the download.
        host.until(() -> photoView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, photoView.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ring_initials).getVisibility());
        // The downloaded avatar is cached as one file under cache/avatars.
        assertEquals(1, new java.io.File(host.context.getCacheDir(), "avatars").list().length);
        avatars.shutdown();
    }

    @Test
    public void videoRingPreviewsTheFrontCameraUntilTheScreenCloses() throws Exception {
        // Grants the camera permission and adds front camera "1", so the video ring can preview
        // it.
        shadowOf((android.app.Application) host.context).grantPermissions(android.Manifest.permission.CAMERA);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(host.context.getSystemService(CameraManager.class)).addCamera("1", front);
        ring("k1", "video");
        ActivityController<IncomingCallActivity> c = show();
        CallEngine engine = CallEngine.getInstance();
        // The preview view is registered as a local sink of the CallEngine singleton.
        host.until(() -> engine.localSinks.contains(c.get().previewView));

        assertTrue(engine.localSinks.contains(c.get().previewView));
        assertEquals("front", engine.media.getCameraFacing());
        // Tearing the activity down must stop the preview and remove every sink.
        c.pause().stop().destroy();
        host.until(() -> !engine.previewOn);
        assertFalse(engine.previewOn);
        assertTrue(engine.localSinks.isEmpty());
    }

    @Test
    public void answerOnTheLockScreenOpensTheAppWhichJoinsTheCall() throws Exception {
        ring("k1", "audio");
        IncomingCallActivity a = show().get();
        KeyguardManager km = host.context.getSystemService(KeyguardManager.class);
        // With the keyguard locked, accepting records ANSWERED and clears the notification but
        // starts no activity yet.
        shadowOf(km).setKeyguardLocked(true);

        a.findViewById(R.id.ring_accept).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(CallEvent.CallOutcome.ANSWERED, CallEvent.currentOutcome);
        assertNull(shadowOf(nm).getNotification(CallNotifier.NOTIFICATION_ID));
        // After unlocking, MainActivity is started with pushUrl ending in answer=1 and callLock
        // set.
        shadowOf(km).setKeyguardLocked(false);
        Intent main = shadowOf(a).getNextStartedActivity();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/chat?c=c1&answer=1", main.getStringExtra("pushUrl"));
        assertTrue(main.getBooleanExtra("callLock", false));

        // Starting the app with that intent makes it send call_accept for k1 to the server.
        host.start(MainActivity.class, main);
        host.awaitReceived("call_accept", "k1");
    }

    @Test
    public void answerWithoutAControlTokenOpensTheAppWithoutANativeJoin() throws Exception {
        JSONObject data = ring("k1", "audio");
        // Resaving without the control token means accepting opens the app without a nativeJoin
        // extra, logged as join=0.
        data.remove("control");
        PendingCallStore.savePending(host.context, data);
        IncomingCallActivity a = show().get();

        a.findViewById(R.id.ring_accept).performClick();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals("/chat?c=c1&answer=1", main.getStringExtra("pushUrl"));
        assertNull(main.getStringExtra("nativeJoin"));
        host.awaitReceived("answered_from=activity join=0");
    }

    @Test
    public void declineTellsTheServerThroughTheDeclineReceiverAndBlocksAnswer() throws Exception {
        // Adds the decline token and URL that the decline post must carry.
        PendingCallStore.savePending(host.context, ring("k1", "audio").put("decline", "dtok")
                .put("decline_url", host.base() + "/api/v1/calls/decline"));
        IncomingCallActivity a = show().get();

        a.findViewById(R.id.ring_decline).performClick();
        // Accepting after a decline starts nothing, and the pending call is cleared.
        a.findViewById(R.id.ring_accept).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        host.awaitReceived("/api/v1/calls/decline", "dtok");
        assertEquals(CallEvent.CallOutcome.DECLINED, CallEvent.currentOutcome);
        assertNull(PendingCallStore.loadPending(host.context));
    }
}
