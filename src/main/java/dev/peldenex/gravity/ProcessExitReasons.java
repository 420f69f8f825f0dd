/*
 * Wraps ActivityManager.getHistoricalProcessExitReasons, an API 30 call; the list is empty when
 * the system kept no records for packageName.
 */
package dev.peldenex.gravity;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/** API 30+: the exits of this package's earlier processes that the system recorded. */
public final class ProcessExitReasons {

    public static List<ApplicationExitInfo> getProcessExitReasons(ActivityManager am, String packageName) {
        // pid 0 and maxNum 0 ask for every process and every record.
        return am.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
