/*
 * As an insets listener, it sets the view's padding to the system-bar insets, replacing any
 * padding the view had. c appends two strings to a builder and returns the builder's whole text.
 */
package cn.jpush.android.ab;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads the view by the system bar insets, and a shared string helper.
 */
public final class SystemBarPadding implements OnApplyWindowInsetsListener {

    /**
     * The result includes whatever the builder already held.
     */
    public static String c(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // The insets are passed on unchanged.
        return insets;
    }
}
