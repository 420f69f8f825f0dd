/*
 * Reads the cached avatar file for context a and string b and decodes it. Only when that yields a
 * bitmap does it post an AvatarApplier with target c and the bitmap to AvatarCache.mainHandler.
 */
package com.getcapacitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.call.AvatarApplier;
import app.call.AvatarCache;

import java.io.File;

/**
 * Kind 1 (thread "gravity-avatar"): the caller's photo from the avatar cache (downloaded when
 * missing), shown by AvatarApplier on the main thread. Without a readable image the initials stay.
 */
public final class AvatarLoadRunnable implements Runnable {
    public final Context a;
    public final String b;
    public final Object c;
    public final int d;

    public AvatarLoadRunnable(Context a, String b, Object c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public final void run() {
        File file = AvatarCache.getCachedAvatar(a, b);
        // A null file or an undecodable image leaves bitmap null, and then nothing is posted.
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            // c must be an AvatarTargets, or this cast fails once a bitmap is ready; the bitmap is
            // applied only on the main handler's thread.
            AvatarCache.mainHandler.post(new AvatarApplier(
                    (androidx.credentials.playservices.controllers.CreateRestoreCredential.AvatarTargets) c, bitmap));
        }
    }
}
