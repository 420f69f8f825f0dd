/*
 * Orders codec names by their favored rank from CodecUtils.codecRank, lowest first. Ties are
 * broken by case-sensitive String.compareTo. Both arguments must be Strings.
 */
package app.call;

import java.util.Comparator;

public final class CodecComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        String leftCodec = (String) left;
        String rightCodec = (String) right;
        int leftRank = CodecUtils.codecRank(leftCodec, null, true);
        int rightRank = CodecUtils.codecRank(rightCodec, null, true);
        if (leftRank != rightRank) return Integer.compare(leftRank, rightRank);
        return leftCodec.compareTo(rightCodec);
    }
}
