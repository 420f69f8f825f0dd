/*
 * Ranks video codec names so callers can put them in a preference order. codecRank maps a name to
 * a number. rankCodecs applies it to parallel codec and profile lists and returns their indices in
 * ascending rank. CodecComparator uses the same ranks to sort names. Matching ignores case through
 * Locale.ROOT case mapping.
 */
package app.call;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class CodecUtils {
    // Lower ranks sort first; -1 marks a codec that is left out.
    public static int codecRank(String codec, String profileLevelId, boolean favoredCodec) {
        // Locale.ROOT keeps the case mapping independent of the device locale.
        String codecName = codec == null ? "" : codec.toUpperCase(Locale.ROOT);
        int rank = -1;
        // When favored: AV1 0, H265 1, VP9 2, H264 3 or 4, VP8 6, unknown 7. When not favored:
        // AV1, VP9 and H265 get -1, H264 5, VP8 6, unknown 7.
        switch (codecName) {
            case "AV1":
                if (favoredCodec) {
                    rank = 0;
                }
                break;
            case "VP8":
                rank = 6;
                break;
            case "VP9":
                if (favoredCodec) {
                    rank = 2;
                }
                break;
            case "H264":
                if (!favoredCodec) {
                    rank = 5;
                } else {
                    String profile = profileLevelId == null ? "" : profileLevelId.toLowerCase(Locale.ROOT);
                    // A profile-level-id starting with 42 puts H264 one step later; for example,
                    // 42e01f gives 4 and 640c1f gives 3.
                    rank = profile.startsWith("42") ? 4 : 3;
                }
                break;
            case "H265":
                if (favoredCodec) {
                    rank = 1;
                }
                break;
            default:
                rank = 7;
                break;
        }
        return rank;
    }

    public static boolean isFecCodec(String codec) {
        // A null codec is treated as an FEC codec.
        if (codec == null) return true;
        String normalized = codec.toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "ulpfec":
            case "red":
            case "rtx":
            case "flexfec-03":
                return true;
            default:
                return false;
        }
    }

    /**
     * Skips a null set and null entries. Names are stored upper-cased, so entries that differ only
     * in case collapse into one.
     */
    public static void addUpperCase(HashSet target, Set values) {
        if (values == null) return;
        for (Object value : values) {
            String codec = (String) value;
            if (codec != null) {
                target.add(codec.toUpperCase(Locale.ROOT));
            }
        }
    }

    /**
     * Returns a new list ordered by CodecComparator; a null set gives an empty list.
     */
    public static ArrayList sortedNonNull(Set values) {
        ArrayList result = new ArrayList();
        if (values != null) {
            for (Object value : values) {
                String codec = (String) value;
                if (codec != null) {
                    result.add(codec);
                }
            }
        }
        Collections.sort(result, new CodecComparator());
        return result;
    }

    /**
     * codecs and profiles are parallel by index. Where profiles is shorter, the missing profiles
     * are null. The result holds codec indices, not names.
     */
    public static ArrayList<Integer> rankCodecs(ArrayList codecs, ArrayList profiles, Set favoredCodecs, String preferredCodec) {
        HashSet normalizedFavored = new HashSet();
        for (Object codec : favoredCodecs == null ? Collections.emptySet() : favoredCodecs) {
            String codecName = (String) codec;
            if (codecName != null) {
                normalizedFavored.add(codecName.toUpperCase(Locale.ROOT));
            }
        }
        String normalizedPreferred = null;
        if (preferredCodec != null && !preferredCodec.trim().isEmpty()) {
            normalizedPreferred = preferredCodec.trim().toUpperCase(Locale.ROOT);
        }

        int[] ranks = new int[codecs.size()];
        int index = 0;
        while (index < ranks.length) {
            String codec = (String) codecs.get(index);
            String profile = null;
            int profileCount = profiles.size();
            if (index < profileCount) {
                profile = (String) profiles.get(index);
            }
            String normalizedCodec = codec == null ? "" : codec.toUpperCase(Locale.ROOT);
            if (normalizedPreferred != null && normalizedPreferred.equals(normalizedCodec)) {
                // The preferred codec goes ahead of every other one.
                int baseRank = codecRank(codec, profile, true);
                // With favored true, codecRank never returns -1, so preferred ranks fall between
                // -100 and -93; for example, preferred VP9 gives 2 - 100 = -98.
                ranks[index] = baseRank - 100;
            } else {
                boolean favored = normalizedFavored.contains(normalizedCodec);
                int baseRank = codecRank(codec, profile, favored);
                ranks[index] = baseRank;
            }
            ++index;
        }

        // Collect indices by ascending rank, skipping left-out codecs.
        ArrayList<Integer> result = new ArrayList<>();
        // Scans every value from -100 to 7, covering both the preferred and the normal ranks;
        // within one rank, indices keep list order.
        int rank = -100;
        while (rank <= 7) {
            // -1 is the left-out rank, so those codecs never reach the result.
            if (rank != -1) {
                for (int codecIndex = 0; codecIndex < ranks.length; ++codecIndex) {
                    if (ranks[codecIndex] == rank) {
                        result.add(codecIndex);
                    }
                }
            }
            ++rank;
        }
        return result;
    }
}
