// Stand-in for a library's dialog holder that R8 merged into BackgroundTask's dismiss step: the
// dialog it shows and its two state flags.
package dialogs;

import android.app.Dialog;

public class DialogHolder {
    public Dialog dialog;
    public boolean dismissed;
    public boolean showing;
}
