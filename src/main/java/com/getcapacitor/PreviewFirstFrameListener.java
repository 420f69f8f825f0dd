/*
 * Acts as an EglRenderer frame listener: each onFrame call reports "preview_first_frame" with the
 * activity's callData, and the bitmap itself is never read.
 */
package com.getcapacitor;

import android.graphics.Bitmap;

import app.call.RingDiagnostics;

import dev.peldenex.gravity.call.IncomingCallActivity;

import org.webrtc.EglRenderer;

/** The ring screen's camera preview drew its first frame; reported once to the ring diagnostics. */
public final class PreviewFirstFrameListener implements EglRenderer.FrameListener {
    public final IncomingCallActivity a;

    public PreviewFirstFrameListener(IncomingCallActivity a) {
        this.a = a;
    }

    @Override
    public final void onFrame(Bitmap frame) {
        RingDiagnostics.report(a, a.callData, "preview_first_frame");
    }
}
