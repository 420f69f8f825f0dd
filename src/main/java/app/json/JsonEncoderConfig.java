/*
 * Holds the encoder tables for JSON output. Each class maps to either an object encoder, written
 * as a JSON object, or a value encoder, written as a single value. String, Boolean and Date come
 * preregistered as value encoders. Any other type goes to a fallback encoder that throws.
 */
package app.json;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import encoderconfig.EncoderConfig;
import encoders.ObjectEncoder;
import encoders.ValueEncoder;
import encoders.ValueWriter;

public final class JsonEncoderConfig implements EncoderConfig<JsonEncoderConfig> {
    public static final StringEncoder stringEncoder = new StringEncoder();
    public static final BooleanEncoder booleanEncoder = new BooleanEncoder();
    public static final DateEncoder dateEncoder = new DateEncoder();
    public static final UnknownTypeEncoder unknownTypeEncoder = new UnknownTypeEncoder();
    /**
     * The fallback is set to the shared throwing encoder, so types with no registered encoder
     * fail.
     */
    public final UnknownTypeEncoder fallbackEncoder;

    public boolean ignoreNullValues;
    public final HashMap objectEncoders;
    public final HashMap valueEncoders;

    public JsonEncoderConfig() {
        this.objectEncoders = new HashMap();
        this.valueEncoders = new HashMap();
        this.fallbackEncoder = unknownTypeEncoder;
        this.ignoreNullValues = false;
        // Each put is followed by a remove from the other table, so a class is never in both
        // tables.
        this.valueEncoders.put(String.class, stringEncoder);
        this.objectEncoders.remove(String.class);
        this.valueEncoders.put(Boolean.class, booleanEncoder);
        this.objectEncoders.remove(Boolean.class);
        this.valueEncoders.put(Date.class, dateEncoder);
        this.objectEncoders.remove(Date.class);
    }

    /** Writes dates as ISO-8601 strings in UTC. */
    public static final class DateEncoder implements ValueEncoder {
        public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            // Formatting in UTC keeps the literal 'Z' correct. For example, new Date(0) becomes
            // "1970-01-01T00:00:00.000Z".
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public final void encode(Object obj, Object valueWriter) throws IOException {
            ((ValueWriter) valueWriter).writeString(formatter.format((Date) obj));
        }
    }

    /**
     * Registering an object encoder removes any value encoder for the same class, so the new one
     * takes over. Returning this allows calls to be chained.
     */
    public final EncoderConfig registerEncoder(Class cls, ObjectEncoder objectEncoder) {
        this.objectEncoders.put(cls, objectEncoder);
        this.valueEncoders.remove(cls);
        return this;
    }
}
