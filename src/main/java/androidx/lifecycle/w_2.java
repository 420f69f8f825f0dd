/*
 * Wraps single platform calls in stateless static methods: building window insets and setting
 * their system gesture insets, naming a notification delegate package, and listing LTE cell signal
 * strengths. h takes a builder such as the one d returns.
 */
package androidx.lifecycle;

import android.app.NotificationManager;
import android.graphics.Insets;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.view.WindowInsets;

import java.util.List;

/**
 * Static wrappers around platform window, notification and telephony calls.
 *
 * @see android.view.WindowInsets
 * @see android.app.NotificationManager
 */
public final class w_2 {

    public static WindowInsets.Builder d() {
        return new WindowInsets.Builder();
    }

    public static void h(WindowInsets.Builder builder,
                         Insets insets) {
        builder.setSystemGestureInsets(insets);
    }

    public static void g(
            NotificationManager manager) {
        manager.setNotificationDelegate("com.google.android.gms");
    }

    public static List e(
            SignalStrength signalStrength) {
        // Keeps only the LTE entries from the reading and leaves out other cell types.
        return signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class);
    }
}
