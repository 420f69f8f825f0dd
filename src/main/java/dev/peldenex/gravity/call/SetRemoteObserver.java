/*
 * Turns the asynchronous result of setting a remote description into a latch signal. On failure it
 * first stores a message naming the description type in the shared one-slot array, so the thread
 * released from the latch can find it.
 */
package dev.peldenex.gravity.call;

import java.util.concurrent.CountDownLatch;

public final class SetRemoteObserver extends WebRtcPeer.SdpCallback {
        public final CountDownLatch latch;
        public final String[] errorPtr;
        public final String desc;

        public SetRemoteObserver(String name, CountDownLatch applied, String[] failure, String description) {
            super(name);
            this.latch = applied;
            this.errorPtr = failure;
            this.desc = description;
        }

        @Override public void onSetSuccess() { latch.countDown(); }

        @Override public void onSetFailure(String error) {
            errorPtr[0] = "setRemoteDescription(" + desc + "): " + error;
            latch.countDown();
        }
    }
