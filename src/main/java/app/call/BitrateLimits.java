/*
 * Looks up bitrate limits by codec name, layer count and screen-share flag. getMaxBitrate reads
 * the plain and Screen tables, and getMinBitrate reads the Low tables. A null or unrecognised
 * codec name falls back to the H264 tables.
 */
package app.call;

import java.util.Locale;

/** Each array: index 0 for a single layer, index 1 for more than one layer. */
public final class BitrateLimits {
    public static final int[] av1Bitrates = new int[] {3_200_000, 1_300_000};
    public static final int[] av1ScreenBitrates = new int[] {2_000_000, 850_000};
    public static final int[] h265Bitrates = new int[] {4_000_000, 1_600_000};
    public static final int[] h265ScreenBitrates = new int[] {2_500_000, 1_100_000};
    public static final int[] vp9Bitrates = new int[] {4_000_000, 1_600_000};
    public static final int[] vp9ScreenBitrates = new int[] {2_500_000, 1_100_000};
    public static final int[] h264Bitrates = new int[] {5_000_000, 2_000_000};
    public static final int[] h264ScreenBitrates = new int[] {3_500_000, 1_500_000};
    public static final int[] av1LowBitrates = new int[] {3_400_000, 1_700_000};
    public static final int[] av1LowScreenBitrates = new int[] {1_400_000, 900_000};
    public static final int[] h265LowBitrates = new int[] {4_200_000, 2_100_000};
    public static final int[] h265LowScreenBitrates = new int[] {1_750_000, 1_050_000};
    public static final int[] vp9LowBitrates = new int[] {4_200_000, 2_100_000};
    public static final int[] vp9LowScreenBitrates = new int[] {1_750_000, 1_050_000};
    public static final int[] h264LowBitrates = new int[] {6_000_000, 3_000_000};
    public static final int[] h264LowScreenBitrates = new int[] {2_500_000, 1_500_000};

    /**
     * Example: getMaxBitrate("vp9", 3, false) uppercases the name to "VP9", selects vp9Bitrates,
     * takes index 1 because 3 > 1, and returns 1_600_000.
     */
    public static int getMaxBitrate(final String codecName, final int layerCount, final boolean screenShare) {
        // Locale.ROOT keeps the uppercasing independent of the device locale. A null name becomes
        // "", which matches no case and takes the H264 default.
        final String codec = codecName == null ? "" : codecName.toUpperCase(Locale.ROOT);
        final int[] values;
        switch (codec) {
            case "AV1":
                values = screenShare ? av1ScreenBitrates : av1Bitrates;
                break;
            case "VP9":
                values = screenShare ? vp9ScreenBitrates : vp9Bitrates;
                break;
            case "H265":
                values = screenShare ? h265ScreenBitrates : h265Bitrates;
                break;
            case "H264":
            default:
                values = screenShare ? h264ScreenBitrates : h264Bitrates;
                break;
        }
        // A layerCount of 0 or below is treated as a single layer, so the index is always 0 or 1
        // and cannot go out of bounds.
        return values[layerCount > 1 ? 1 : 0];
    }

    /**
     * Uses the same codec mapping as getMaxBitrate. Example: getMinBitrate(null, 1, true) falls
     * through to h264LowScreenBitrates and returns index 0, which is 2_500_000.
     */
    public static int getMinBitrate(final String codecName, final int layerCount, final boolean screenShare) {
        final String codec = codecName == null ? "" : codecName.toUpperCase(Locale.ROOT);
        final int[] values;
        switch (codec) {
            case "AV1":
                values = screenShare ? av1LowScreenBitrates : av1LowBitrates;
                break;
            case "VP9":
                values = screenShare ? vp9LowScreenBitrates : vp9LowBitrates;
                break;
            case "H265":
                values = screenShare ? h265LowScreenBitrates : h265LowBitrates;
                break;
            case "H264":
            default:
                values = screenShare ? h264LowScreenBitrates : h264LowBitrates;
                break;
        }
        return values[layerCount > 1 ? 1 : 0];
    }

}
