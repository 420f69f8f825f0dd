/*
 * An immutable value for a quality override: a bitrate cap, a link mode and a codec name. The
 * constructor normalizes input so that equal settings compare equal. A null, zero or negative
 * bitrate becomes null. The codec is trimmed and upper-cased, and a blank codec becomes null.
 * EMPTY carries no settings.
 */
package app.call;

import java.util.Locale;

public final class QualityOverride {
    public static final QualityOverride EMPTY = new QualityOverride(null, false, null);
    public final Integer maxBps;
    public final boolean constrained;
    public final String codec;

    public QualityOverride(Integer maxBps, boolean constrained, String codec) {
        this.maxBps = maxBps != null && maxBps > 0 ? maxBps : null;
        this.constrained = constrained;
        codec = codec == null ? null : codec.trim().toUpperCase(Locale.ROOT);
        this.codec = codec == null || codec.isEmpty() ? null : codec;
    }

    public final String describe() {
        return "maxBps=" + (maxBps != null ? maxBps : "-")
                + " link=" + (constrained ? "constrained" : "auto")
                + " codec=" + (codec != null ? codec : "-");
    }

    @Override public final boolean equals(Object o) {
        if (!(o instanceof QualityOverride)) return false;
        QualityOverride q = (QualityOverride) o;
        return constrained == q.constrained
                && (codec == null ? q.codec == null : codec.equals(q.codec))
                && (maxBps == null ? q.maxBps == null : maxBps.equals(q.maxBps));
    }

    @Override public final int hashCode() {
        // Uses the same three fields as equals; for example, maxBps 1000 with constrained gives
        // 31001 before the codec term is added.
        int h = maxBps == null ? 0 : maxBps;
        h = h * 31 + (constrained ? 1 : 0);
        h += codec == null ? 0 : codec.hashCode() * 7;
        return h;
    }

    @Override public final String toString() {
        return "QualityOverride{" + describe() + "}";
    }
}
