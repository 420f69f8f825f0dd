// Stand-in for the library activity that owns the dialog in BackgroundTask's dismiss step; only its
// Activity type is used.
package ui;

import android.app.Activity;

public class ActivityHolder extends Activity {}
