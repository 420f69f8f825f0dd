package dev.peldenex.gravity;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays a script of timed haptic primitives, falling back from a primitive
 * composition to an amplitude waveform to a single vibration.
 */
@CapacitorPlugin(name = "HapticsEngine")
public class HapticsEnginePlugin extends Plugin {

    // One haptic pulse at time t with a primitive and 0..1 intensity (scale).
    public static final class HapticEvent {
        /**
         * Onset in ms from the start of the script.
         */
        public final long timeMs;
        public final String primitive; // primitive name, e.g. "click" or "thud"
        public final float scale;
        public HapticEvent(long timeMs, String primitive, float scale) {
            this.timeMs = timeMs; this.primitive = primitive; this.scale = scale;
        }
    }

    static int compareByTime(HapticEvent a, HapticEvent b) {
        return Long.compare(a.timeMs, b.timeMs);
    }

    // Primitive name -> Android PRIMITIVE_* id
    private static int primitiveId(String name) {
        // Names must match exactly, case included.
        switch (name) {
            case "slowRise":   return VibrationEffect.Composition.PRIMITIVE_SLOW_RISE;
            case "spin":       return VibrationEffect.Composition.PRIMITIVE_SPIN;
            case "thud":       return VibrationEffect.Composition.PRIMITIVE_THUD;
            case "tick":       return VibrationEffect.Composition.PRIMITIVE_TICK;
            case "click":      return VibrationEffect.Composition.PRIMITIVE_CLICK;
            case "lowTick":    return VibrationEffect.Composition.PRIMITIVE_LOW_TICK;
            case "quickFall":  return VibrationEffect.Composition.PRIMITIVE_QUICK_FALL;
            case "quickRise":  return VibrationEffect.Composition.PRIMITIVE_QUICK_RISE;
            default:           return -1; // unknown -> caller uses waveform/simple fallback
        }
    }

    private Vibrator vibrator() {
        Context ctx = getContext();
        // API 31+ gets the default vibrator through VibratorManager, which may be absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm != null ? vm.getDefaultVibrator() : null;
        }
        return (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @PluginMethod
    public void play(PluginCall call) {
        Vibrator v = vibrator();
        // No vibrator is not an error: the call resolves and nothing plays.
        if (v == null || !v.hasVibrator()) { call.resolve(); return; }

        JSONArray arr = call.getArray("events");
        if (arr == null || arr.length() == 0) { call.resolve(); return; }

        List<HapticEvent> events = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Scale defaults to 0.5 and is clamped to 0..1. A missing "t" or "primitive"
                // throws and rejects the whole script.
                float scale = (float) o.optDouble("scale", 0.5);
                events.add(new HapticEvent(
                        o.getLong("t"),
                        o.getString("primitive"),
                        Math.max(0f, Math.min(1f, scale))));
            }
        } catch (Exception e) {
            call.reject("bad events: " + e.getMessage());
            return;
        }
        // stable sort by time
        events.sort(new HapticEventComparator());

        try {
            if (playComposition(v, events)) {
                Log.d("HapticsEngine", "play: composition, " + events.size() + " events");
            } else if (playWaveform(v, events)) {
                Log.d("HapticsEngine", "play: waveform, " + events.size() + " events");
            } else { // weak/old device: single nudge at the strongest event
                playSimple(v, events);
                Log.d("HapticsEngine", "play: simple fallback, " + events.size() + " events");
            }
        } catch (Exception e) {
            Log.d("HapticsEngine", "play failed: " + e);
        }
        call.resolve();
    }

    /** API 30+: a composition of the events' primitives, if all are supported. */
    private boolean playComposition(Vibrator v, List<HapticEvent> events) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;

        int n = events.size();
        int[] ids = new int[n];
        for (int i = 0; i < events.size(); i++) {
            ids[i] = primitiveId(events.get(i).primitive);
            if (ids[i] < 0) return false; // unknown primitive -> let waveform try
        }
        // every primitive must be supported by this device's motor
        if (!v.areAllPrimitivesSupported(ids)) return false;

        int[] durs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Real per-primitive durations exist only on API 31+. API 30 assumes 20 ms each.
            durs = v.getPrimitiveDurations(ids);
        } else {
            durs = new int[n];
            Arrays.fill(durs, 20);
        }

        VibrationEffect.Composition comp = VibrationEffect.startComposition();
        // E.g. events at 0 ms (12 ms long) and 50 ms: the first delay is 0 and the cursor becomes
        // 12. The second delay is 38 and the cursor becomes 62.
        long cursor = 0; // running estimate of where the previous pulse ends
        for (int i = 0; i < events.size(); i++) {
            // pause before pulse i so its onset matches t. gap = (t_i - end_of_i-1), clamped >= 0.
            long gap = Math.max(0, events.get(i).timeMs - cursor);
            comp.addPrimitive(ids[i], events.get(i).scale, (int) gap);
            // pulse i spans [t_i, t_i + dur]; the next pause is measured from its end.
            long dur = durs[i] > 0 ? durs[i] : 20L;
            cursor = Math.max(cursor, events.get(i).timeMs) + dur;
        }
        v.vibrate(comp.compose());
        return true;
    }

    /** API 26+: a short ON block at each event, sized by intensity. Fixed-gap timing; best effort. */
    private boolean playWaveform(Vibrator v, List<HapticEvent> events) {
        // Needs API 26+ and amplitude control; otherwise the simple fallback runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !v.hasAmplitudeControl()) return false;
        // Every pulse is a fixed 30 ms block. E.g. events at 0 and 20 ms: the second gap is -10,
        // so it is dropped.
        final long onMs = 30;
        ArrayList<Long> timings = new ArrayList<>();
        ArrayList<Integer> amplitudes = new ArrayList<>();
        long cursor = 0;
        for (HapticEvent e : events) {
            long gap = e.timeMs - cursor;
            if (gap < 0) continue; // overlapping onset - skip to keep the timeline ordered
            timings.add(gap); amplitudes.add(0);                                        // off gap up to this pulse
            // Amplitude 0 means off in a waveform, so the floor is 1. E.g. scale 0.5 ->
            // round(127.5) = 128.
            timings.add(onMs); amplitudes.add(Math.max(1, Math.round(e.scale * 255))); // on block at intensity
            cursor = e.timeMs + onMs;
        }
        // Empty only when every event was skipped, e.g. all onsets negative.
        if (timings.isEmpty()) return false;
        long[] timingArray = new long[timings.size()]; int[] amplitudeArray = new int[amplitudes.size()];
        for (int i = 0; i < timingArray.length; i++) { timingArray[i] = timings.get(i); amplitudeArray[i] = amplitudes.get(i); }
        v.vibrate(VibrationEffect.createWaveform(timingArray, amplitudeArray, -1)); // -1 = play once
        return true;
    }

    /** Old-device floor: one nudge at the strongest event's strength (or a timed buzz pre-O). */
    private void playSimple(Vibrator v, List<HapticEvent> events) {
        // Safe to index 0: play returns early on an empty list.
        float top = events.get(0).scale;
        for (HapticEvent e : events) if (e.scale > top) top = e.scale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(40L, Math.max(1, Math.round(255 * top))));
        } else {
            v.vibrate(40);
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        Vibrator v = vibrator();
        if (v != null) v.cancel();
        call.resolve();
    }
}
