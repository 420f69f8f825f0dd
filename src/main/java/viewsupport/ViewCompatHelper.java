/*
 * Routes a view's window insets to a listener through AndroidX ViewCompat. ViewCompat applies the
 * same call across API levels.
 */
package viewsupport;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;

/**
 * View helpers used by the call screens.
 */
public final class ViewCompatHelper {

    public static final class InsetsImpl {

        public static void setInsetsListener(View view, OnApplyWindowInsetsListener listener) {
            ViewCompat.setOnApplyWindowInsetsListener(view, listener);
        }
    }
}
