/*
 * Runs one of two jobs by kind b, casting a to the type that kind needs.
 */
package androidx.credentials.playservices.controllers.CreatePublicKeyCredential;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

import dev.peldenex.gravity.call.CallEngine;

/**
 * Kind 4 (main thread): lays the video tiles out from the engine's latest tile specs. Kind 5: writes
 * the app's baseline profile (the background step of profile installation).
 */
public final class LayoutOrProfileRunnable implements Runnable {
    public final Object a;
    public final int b;

    public LayoutOrProfileRunnable(Object a, int b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        // Any kind other than 4 takes the profile branch, so a must be a Context there;
        // EngineConfigOrProfileTask posts kind 5 with its context.
        if (b == 4) {
            ((CallEngine) a).layoutTiles();
        } else {
            ProfileInstaller.writeProfile((Context) a);
        }
    }
}
