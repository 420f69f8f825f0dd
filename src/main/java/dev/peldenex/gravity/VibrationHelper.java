package dev.peldenex.gravity;

import android.os.VibrationAttributes;

public final class VibrationHelper {
    /** Vibration attributes with the ringtone usage (API 33+). */
    public static VibrationAttributes vibrationAttributes() {
        // Callers must check the API level first, since this references VibrationAttributes
        // directly.
        return VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE);
    }
}
