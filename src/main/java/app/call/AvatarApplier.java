/*
 * Shows a loaded bitmap as a round avatar on the incoming-call screen. run() takes the activity,
 * image view and text view from the holder's a, b and c fields. It wraps the bitmap in a circular
 * drawable, shows the image view and hides the initials view in its place.
 */
package app.call;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dev.peldenex.gravity.call.IncomingCallActivity;
import graphics.CircularBitmapDrawable;

public final class AvatarApplier implements Runnable {
    public final androidx.credentials.playservices.controllers.CreateRestoreCredential.AvatarTargets holder;
    public final Bitmap bitmap;

    public AvatarApplier( androidx.credentials.playservices.controllers.CreateRestoreCredential.AvatarTargets holder, Bitmap bitmap) {
        super();
        this.holder = holder;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        androidx.credentials.playservices.controllers.CreateRestoreCredential.AvatarTargets holder = this.holder;
        IncomingCallActivity activity = (IncomingCallActivity) holder.a;
        ImageView avatarView = (ImageView) holder.b;
        TextView initialsView = (TextView) holder.c;
        Bitmap bitmap = this.bitmap;

        // The result is dropped if the activity is already finishing, so views of a closing screen
        // are not updated.
        if (activity.isFinishing()) {
            return;
        }
        Resources resources = activity.getResources();
        CircularBitmapDrawable drawable = new CircularBitmapDrawable(resources, bitmap);
        drawable.circular = true;
        // Marking the bounds dirty makes the drawable recompute its geometry before the next draw.
        drawable.boundsDirty = true;
        // The corner radius is half the smaller side, which yields a full circle. For example, a
        // 120x80 bitmap gets a radius of 40.
        drawable.cornerRadius = Math.min(drawable.bitmapHeight, drawable.bitmapWidth) / 2;
        drawable.paint.setShader(drawable.shader);
        drawable.invalidateSelf();
        avatarView.setImageDrawable(drawable);
        avatarView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the initials view's layout space, so the avatar's
        // position does not shift.
        initialsView.setVisibility(View.INVISIBLE);
    }
}
