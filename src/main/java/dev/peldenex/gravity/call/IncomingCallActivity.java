/*
 * Shows the full-screen ringing screen for an incoming call and wakes the device to draw over the
 * lock screen. On create and on each new intent it reloads the pending call from PendingCallStore.
 * CallDecisionPolicy then decides, from that data, the intent's callId, the current time and
 * CallEvent's active call id, whether to show the screen or finish. While shown, the activity
 * listens on CallEvent.listeners and closes on a matching state change unless the call was
 * answered. For video calls with camera permission it queues a local preview on the CallEngine's
 * background queue. onDestroy cancels the animations, tears the preview down and may queue a final
 * call step.
 */
package dev.peldenex.gravity.call;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.call.AnswerClickListener;
import app.call.BreathAnimationListener;
import app.call.CallEventForwarder;
import app.call.CallScreenWaker;
import app.call.CallStepTask;
import app.call.DeclineClickListener;
import app.call.InsetsPadding;
import app.call.LocalActionTask;
import app.call.LockScreenHelper;
import app.call.PendingCallStore;
import app.call.PreviewStartTask;
import app.call.RadialGlowDrawable;
import app.call.RingDiagnostics;
import app.call.RotationAnimatorListener;

import dev.peldenex.gravity.GravityTask;
import dev.peldenex.gravity.R;

import java.util.ArrayList;

import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

import compat.ServiceStarter;

import viewsupport.PulseAnimatorListener;
import viewsupport.ViewCompatHelper;
import viewsupport.WindowCompatHelper;

// Full-screen ringing UI for an incoming call.
public class IncomingCallActivity extends Activity implements CallEvent.CallEventListener {

    public static final int DEFAULT_STATE;

    /**
     * Pending call JSON, reloaded by onCreate and onNewIntent; bindCallUi reads actor_name, title,
     * media and avatar from it.
     */
    public JSONObject callData;
    /**
     * Stays null when the decision policy closes the activity before it is shown; onResume and
     * onDestroy use that null to skip their work.
     */
    public String callId;
    /**
     * Checked by onResume and onCallStateChanged so that the screen is not closed once the user
     * has answered.
     */
    public boolean answered = false;
    /**
     * If still false at onDestroy, a CallStepTask is queued on the engine.
     */
    public boolean endSent = false;
    /**
     * Looping animators created by bindCallUi and startPulse; a second bindCallUi call, as
     * onNewIntent makes, appends new ones and restarts every animator held.
     */
    public final ArrayList<ValueAnimator> animators = new ArrayList<>();

    // Local camera preview shown while ringing.
    public SurfaceViewRenderer previewView;
    /**
     * onDestroy detaches and releases previewView only while this is true.
     */
    public boolean previewActive = false;
    public com.getcapacitor.PreviewFirstFrameListener frameListener;

    static {
        DEFAULT_STATE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wake the screen and show over the keyguard so the ringing UI surfaces even when locked.
        // API 27+ uses the dedicated APIs; older devices use window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenHelper.showOverLockScreen(this);
            CallScreenWaker.wakeScreen(this);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        // Keeps the screen on during ringing on every API level, outside the version branch above.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Loaded before any check, so the decision policy sees the latest stored call.
        callData = PendingCallStore.loadPending(this);

        String intentCallId = getIntent() != null ? getIntent().getStringExtra("callId") : null;
        String activeCallId;
        // CallEvent's shared fields are read under the lock on CallEvent.class, the same lock
        // every read in this class takes.
        synchronized (CallEvent.class) {
            activeCallId = CallEvent.currentCallId;
        }
        CallDecisionPolicy.CallDecision decision = CallDecisionPolicy.decide(
                callData,
                intentCallId,
                System.currentTimeMillis(),
                activeCallId
        );
        // Any result other than SHOW is reported with its name, and the activity finishes before
        // layout, leaving callId null.
        if (decision != CallDecisionPolicy.CallDecision.SHOW) {
            RingDiagnostics.report(this, callData, "activity_skipped " + decision);
            finish();
            return;
        }

        // optString returns "" when call_id is missing, so callId is non-null from here on.
        callId = callData.optString("call_id", "");
        // Content is laid out edge to edge; bindCallUi attaches an insets listener to ring_chrome.
        WindowCompatHelper.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_incoming_call);
        bindCallUi();

        // Registered only after the SHOW decision, so a skipped launch never receives callbacks;
        // onDestroy removes it.
        CallEvent.listeners.add(this);
        android.view.View decorView = getWindow().getDecorView();
        // Posting to the decor view defers this runnable to a later turn of the UI thread's
        // message queue, after onCreate returns.
        decorView.post(new androidx.activity.CallEventRunnable(this, 4));
        // Start a local camera preview for video calls when the camera permission is granted.
        if (ServiceStarter.checkPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && "video".equals(callData.optString("media", "audio"))) {
            // The local user id comes from jwtSubject on the control field; without it the preview
            // is skipped, although the ringing UI is already bound.
            String localUserId = CallEngine.jwtSubject(callData.optString("control", null));
            if (localUserId == null) {
                RingDiagnostics.report(this, callData, "preview_skipped no_myid");
                return;
            }

            CallEngine engine = CallEngine.getInstance();
            engine.attach(getApplicationContext());
            // ringingVisible is set before LocalActionTask is queued on the engine's background
            // queue.
            engine.ringingVisible = true;
            engine.backgroundQueue.post(new LocalActionTask(engine, 2));
            previewView = findViewById(R.id.ring_preview);
            // Device id from this app's preferences, else from the engine's context.
            String storedDeviceId = null;
            try {
                // If reading preferences fails, storedDeviceId stays null and the lookup falls
                // back to the engine's context.
                storedDeviceId = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(getApplicationContext()
                        .getSharedPreferences("gravity_call_device", 0).getString("device_id", null));
            } catch (Exception ignored) {}
            CallEventForwarder mediaEvents = new CallEventForwarder(this, engine);
            // A null result here, from a missing or rejected stored id, triggers the same
            // preference lookup through the engine's application context.
            String devId = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(storedDeviceId);
            if (devId == null) {
                String fallbackDeviceId = null;
                Context engineContext = engine.platform.appContext;
                if (engineContext != null) {
                    try {
                        fallbackDeviceId = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(engineContext.getApplicationContext()
                                .getSharedPreferences("gravity_call_device", 0).getString("device_id", null));
                    } catch (Exception ignored) {}
                }
                devId = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(fallbackDeviceId);
            }
            // The preview id combines the local user id with whichever device id was found, which
            // may still be null.
            String previewId = androidx.emoji2.text.ParticipantIds.of(localUserId, devId);
            // Queued on the same queue after LocalActionTask, asking for the front camera.
            engine.backgroundQueue.post(new PreviewStartTask(
                    engine, mediaEvents, previewId, "front"));
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        callData = PendingCallStore.loadPending(this);
        String intentCallId = intent != null ? intent.getStringExtra("callId") : null;
        String activeCallId;
        synchronized (CallEvent.class) {
            activeCallId = CallEvent.currentCallId;
        }
        CallDecisionPolicy.CallDecision decision = CallDecisionPolicy.decide(
                callData,
                intentCallId,
                System.currentTimeMillis(),
                activeCallId
        );
        if (decision != CallDecisionPolicy.CallDecision.SHOW) {
            RingDiagnostics.report(this, callData, "activity_skipped " + decision);
            finish();
            return;
        }

        callId = callData.optString("call_id", "");
        bindCallUi();
        RingDiagnostics.report(this, callData, "shown mode=native reason=new_intent");
    }

    /**
     * Populate the ringing UI from the current {@link #callData} and start its animations.
     */
    public final void bindCallUi() {
        // Falls back to title when actor_name is missing or empty; if both are absent, the name is
        // empty and the initials become "?".
        String callerName = callData.optString("actor_name", "");
        if (callerName.isEmpty()) callerName = callData.optString("title", "");
        boolean isVideo = "video".equals(callData.optString("media", "audio"));

        ((TextView) findViewById(R.id.ring_name)).setText(callerName);
        ((TextView) findViewById(R.id.ring_kind)).setText(isVideo ? R.string.ring_video_call : R.string.ring_voice_call);
        // Initials for the avatar: one ideographic character, else up to two word initials.
        TextView initialsView = findViewById(R.id.ring_initials);
        // Examples: "  ada   lovelace king" gives "AL"; a name starting with an ideographic
        // character gives that character alone; a blank name keeps "?".
        String initials = "?";
        if (callerName != null) {
            String trimmed = callerName.trim();
            if (!trimmed.isEmpty()) {
                int firstCodePoint = trimmed.codePointAt(0);
                if (!Character.isIdeographic(firstCodePoint)) {
                    StringBuilder builder = new StringBuilder();
                    for (String word : trimmed.split("\\s+")) {
                        if (!word.isEmpty()) {
                            builder.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
                            // length counts UTF-16 units, so an initial outside the Basic
                            // Multilingual Plane already counts as two and ends the loop after one
                            // initial.
                            if (builder.length() >= 2) {
                                break;
                            }
                        }
                    }
                    if (builder.length() != 0) {
                        initials = builder.toString();
                    }
                } else {
                    initials = new String(Character.toChars(firstCodePoint));
                }
            }
        }
        initialsView.setText(initials);

        // Load the caller's photo in the background.
        ImageView photoView = findViewById(R.id.ring_photo);
        String avatarUrl = callData.optString("avatar", null);
        androidx.credentials.playservices.controllers.CreateRestoreCredential.AvatarTargets avatarCallback =
                new androidx.credentials.playservices.controllers.CreateRestoreCredential.AvatarTargets(this, photoView, initialsView);
        // The photo thread, named gravity-avatar, starts only for a non-empty URL; otherwise no
        // load starts and the initials set above remain.
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            Context applicationContext = getApplicationContext();
            new Thread(new com.getcapacitor.AvatarLoadRunnable(applicationContext, avatarUrl, avatarCallback, 1), "gravity-avatar").start();
        }

        findViewById(R.id.ring_accept).setOnClickListener(new AnswerClickListener(this));
        findViewById(R.id.ring_decline).setOnClickListener(new DeclineClickListener(this));

        android.view.View ringChrome = findViewById(R.id.ring_chrome);
        float density = getResources().getDisplayMetrics().density;
        ViewCompatHelper.InsetsImpl.setInsetsListener(ringChrome, new InsetsPadding(density));

        // Dreamy radial glow behind the call card — see RadialGlowDrawable.
        ArrayList<ValueAnimator> localAnimators = animators;
        android.view.View gradientView = findViewById(R.id.ring_gradient);
        gradientView.setBackground(new RadialGlowDrawable());
        gradientView.setScaleX(1.28f);
        gradientView.setScaleY(1.28f);
        ValueAnimator glowAnimator = ValueAnimator.ofFloat(0f, 1f);
        // A 16-second run in REVERSE mode, so one full sweep forward and back takes 32 seconds.
        glowAnimator.setDuration(16000);
        glowAnimator.setRepeatCount(ValueAnimator.INFINITE);
        glowAnimator.setRepeatMode(ValueAnimator.REVERSE);
        glowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        glowAnimator.addUpdateListener(new RotationAnimatorListener(gradientView));
        localAnimators.add(glowAnimator);

        // Layered expanding rings behind the caller name (concentric waves).
        startPulse(findViewById(R.id.ring_pulse1), 2400, 0);
        // Starts half a period later (1200 of 2400 ms) so the two waves alternate; the accept
        // rings below use 900 of 1800 ms the same way.
        startPulse(findViewById(R.id.ring_pulse2), 2400, 1200);

        // Outward pulse on the green accept button.
        startPulse(findViewById(R.id.ring_accept_ring1), 1800, 0);
        startPulse(findViewById(R.id.ring_accept_ring2), 1800, 900);

        // Breathing pulse on the accept button.
        android.view.View acceptView = findViewById(R.id.ring_accept);
        ValueAnimator breathAnimator = ValueAnimator.ofFloat(0f, 1f);
        // The repeat mode is left at the default RESTART, so each cycle jumps from 1 back to 0.
        breathAnimator.setDuration(1500);
        breathAnimator.setRepeatCount(ValueAnimator.INFINITE);
        breathAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        breathAnimator.addUpdateListener(new BreathAnimationListener(acceptView));
        localAnimators.add(breathAnimator);

        // Also starts the pulse animators that startPulse added, whose start delays apply from
        // this point.
        for (ValueAnimator animator : localAnimators) {
            animator.start();
        }
    }

    /** A looping concentric-wave pulse on one ring View. */
    public final void startPulse(android.view.View ring, long durationMs, long delayMs) {
        // Only adds the animator to animators; bindCallUi starts it with the others.
        ValueAnimator pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(durationMs);
        pulseAnimator.setStartDelay(delayMs);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new DecelerateInterpolator());
        pulseAnimator.addUpdateListener(new PulseAnimatorListener(ring));
        animators.add(pulseAnimator);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Does nothing until onCreate or onNewIntent has accepted a call.
        if (callId == null) return;
        CallEvent.CallOutcome outcome;
        synchronized (CallEvent.class) {
            outcome = CallEvent.currentOutcome;
        }
        // Finishes only when an outcome exists, it is no longer RINGING, no call is active and the
        // user has not answered; the second read uses whatever value is current then.
        if (outcome != null) {
            CallEvent.CallOutcome latestOutcome;
            synchronized (CallEvent.class) {
                latestOutcome = CallEvent.currentOutcome;
            }
            if (latestOutcome != CallEvent.CallOutcome.RINGING) {
                String activeCallId;
                synchronized (CallEvent.class) {
                    activeCallId = CallEvent.currentCallId;
                }
                if (activeCallId == null && !answered) {
                    finish();
                }
            }
        }
    }

    @Override
    public final void onCallStateChanged(String changedCallId, CallEvent.CallOutcome outcome) {
        // A null changedCallId matches any call; once answered is true, state changes no longer
        // close this screen.
        if (callId != null && (changedCallId == null || changedCallId.equals(callId)) && !answered) {
            RingDiagnostics.report(this, callData, "closed " + outcome);
            finish();
        }
    }

    // Back is ignored; the user must accept or decline.
    @Override
    public final void onBackPressed() {}

    @Override
    public final void onDestroy() {
        // Removed first, so no state callback reaches an activity that is being torn down.
        CallEvent.listeners.remove(this);
        for (ValueAnimator animator : animators) animator.cancel();
        animators.clear();
        if (callId != null) {
            CallEngine engine = CallEngine.getInstance();
            // Kind 4 sends GravityTask to its default branch, which removes previewView from the
            // engine's local sinks and from its local video track.
            if (previewView != null && previewActive) {
                // Detach the preview sink on the engine queue, then release the renderer here.
                engine.backgroundQueue.post(new GravityTask(engine, 4, previewView));
                if (frameListener != null) {
                    try { previewView.removeFrameListener(frameListener); } catch (Exception ignored) {}
                    frameListener = null;
                }
                // Release errors are ignored, and previewActive is cleared so the teardown is not
                // repeated.
                try { previewView.release(); } catch (Exception ignored) {}
                previewActive = false;
            }
            // The whole block is skipped when callId is null, so a screen closed by the decision
            // policy queues nothing on the engine.
            if (!endSent) {
                // Queued behind the preview teardown above.
                engine.backgroundQueue.post(new CallStepTask(engine, 2));
            }
        }
        // Called last, after the engine work has been queued.
        super.onDestroy();
    }
}
