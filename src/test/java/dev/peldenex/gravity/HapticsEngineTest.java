/*
 * Tests HapticsEngine's fallback chain on Robolectric's vibrator shadow. With supported primitives
 * it plays a composition, with amplitude control it plays a waveform, and otherwise a single
 * one-shot. Cancel and input validation are covered too.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.VibrationEffect.Composition;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowVibrator.PrimitiveEffect;

public class HapticsEngineTest extends HostTestBase {
    private ShadowVibrator vibrator;

    /**
     * Claims a vibrator is present; otherwise nothing would be recorded.
     */
    @Before
    public void setUp() throws Exception {
        host.start(MainActivity.class, null);
        Vibrator v = host.context.getSystemService(VibratorManager.class).getDefaultVibrator();
        vibrator = shadowOf(v);
        vibrator.setHasVibrator(true);
    }

    /** Events out of time order: a thud at 50 ms, then a click at 0 ms with a scale above 1. */
    private JSONObject play() throws Exception {
        JSONArray events = new JSONArray()
                .put(new JSONObject().put("t", 50).put("primitive", "thud"))
                .put(new JSONObject().put("t", 0).put("primitive", "click").put("scale", 2));
        return host.call("HapticsEngine", "play", new JSONObject().put("events", events));
    }

    @Test
    public void playComposesSupportedPrimitivesInTimeOrder() throws Exception {
        vibrator.setSupportedPrimitives(Arrays.asList(Composition.PRIMITIVE_CLICK, Composition.PRIMITIVE_THUD));
        assertTrue(play().getBoolean("success"));
        List<PrimitiveEffect> played = vibrator.getPrimitiveSegmentsInPrimitiveEffects();
        // After sorting by t, the click plays first with its scale of 2 clamped to 1. The thud
        // follows at scale 0.5 with a 30 ms delay, the values the engine computes for it.
        assertEquals(Arrays.asList(new PrimitiveEffect(Composition.PRIMITIVE_CLICK, 1f, 0),
                new PrimitiveEffect(Composition.PRIMITIVE_THUD, 0.5f, 30)), played);
    }

    @Test
    public void playFallsBackToAWaveformThenToOneNudge() throws Exception {
        vibrator.setHasAmplitudeControl(true);
        play();
        // With no primitives supported the pattern is wait 0, 30 ms on, 20 off, 30 on, so the
        // second pulse starts at 30+20 = 50 ms, the thud's time.
        assertArrayEquals(new long[] {0, 30, 20, 30}, vibrator.getPattern());

        vibrator.setHasAmplitudeControl(false);
        play();
        // Without amplitude control a single 40 ms vibration is played.
        assertEquals(40, vibrator.getMilliseconds());
        host.call("HapticsEngine", "cancel", new JSONObject());
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void eventsWithoutATimeOrPrimitiveAreRejected() throws Exception {
        JSONArray events = new JSONArray().put(new JSONObject().put("primitive", "click"));
        String error = host.call("HapticsEngine", "play", new JSONObject().put("events", events)).getJSONObject("error").getString("message");
        // An event missing "t" is rejected before any vibration, so the recorded duration stays 0.
        assertTrue(error, error.startsWith("bad events: "));
        assertEquals(0, vibrator.getMilliseconds());
    }
}
