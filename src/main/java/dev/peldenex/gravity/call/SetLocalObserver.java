/*
 * Turns the asynchronous result of setting a local description into a latch signal. On failure it
 * first stores a message naming the description type in the shared one-slot array, so the thread
 * released from the latch can find it.
 */
package dev.peldenex.gravity.call;

import java.util.concurrent.CountDownLatch;

public final class SetLocalObserver extends WebRtcPeer.SdpCallback {
        public final CountDownLatch latch;
        public final String[] errorPtr;
        public final String desc;

        public SetLocalObserver(String name, CountDownLatch created, String[] failure, String description) {
            super(name);
            this.latch = created;
            this.errorPtr = failure;
            this.desc = description;
        }

        @Override public void onSetSuccess() { latch.countDown(); }

        @Override public void onSetFailure(String error) {
            errorPtr[0] = "setLocalDescription(" + desc + "): " + error;
            latch.countDown();
        }
    }
