/*
 * Picks a route name from five device flags in a fixed priority order.
 */
package routing;

/**
 * The audio route to use, named as WebRtcMediaController.deviceTypeName names devices.
 */
public final class AudioRouteResolver {

    /**
     * An explicit speaker choice wins; otherwise a headset (Bluetooth before wired), then the
     * speaker when it is preferred or there is no earpiece, else the earpiece.
     */
    public static String resolve(boolean speakerPreferred, boolean explicitChoice, boolean hasBluetooth,
            boolean hasWired, boolean hasEarpiece) {
        // Examples: preferred with an explicit choice gives speaker even with Bluetooth present.
        // Preferred without an explicit choice, with Bluetooth present, gives bluetooth. No
        // headset and no earpiece gives speaker even when it is not preferred.
        if (explicitChoice && speakerPreferred) return "speaker";
        if (hasBluetooth) return "bluetooth";
        if (hasWired) return "wired";
        return speakerPreferred || !hasEarpiece ? "speaker" : "earpiece";
    }
}
