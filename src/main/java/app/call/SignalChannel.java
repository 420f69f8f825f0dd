package app.call;

/**
 * The signalling transport a CallSession sends through; SignalSocket is the one implementation.
 */
public interface SignalChannel {
}
