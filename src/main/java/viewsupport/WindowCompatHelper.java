/*
 * Forwards to WindowCompat. Passing false lets the window's content draw behind the system bars.
 */
package viewsupport;

import android.view.Window;

import androidx.core.view.WindowCompat;

/**
 * Window helper used by the call screens.
 */
public final class WindowCompatHelper {

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
    }
}
