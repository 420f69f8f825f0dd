/*
 * Holds the CallEngine reference that CallSession reads through host.call.
 */
package dev.peldenex.gravity.call;

public final class CallRef {
  public final CallEngine call;
  public CallRef(CallEngine call) { this.call = call; }
}
