/*
 * Streams objects as JSON through android.util.JsonWriter. writeObject chooses a form by type.
 * Nulls, numbers, arrays, collections and string-keyed maps are written directly. Other classes go
 * to the object or value encoder registered for their exact class, then enums, then the fallback.
 * Encoders write back through this same instance: object encoders use the field methods inside an
 * object, and value encoders use writeString or writeBoolean. writeNamedObject applies the
 * null-skipping rule to every named field and map entry.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import encoders.EncodingException;
import encoders.FieldDescriptor;
import encoders.FieldWriter;
import encoders.ObjectEncoder;
import encoders.ValueEncoder;
import encoders.ValueWriter;

public final class JsonValueWriter implements FieldWriter, ValueWriter {

    public final boolean active;
    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    public final ObjectEncoder<Object> fallbackEncoder;
    public final boolean ignoreNullValues;
    public final JsonWriter writer;

    /**
     * The two maps are used as given, so encoders registered in them later are also seen here.
     */
    public JsonValueWriter(BufferedWriter bufferedWriter, HashMap objectEncoders, HashMap valueEncoders, UnknownTypeEncoder fallbackEncoder, boolean ignoreNullValues) {
        this.active = true;
        this.writer = new JsonWriter(bufferedWriter);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    public final void checkActive() {
        if (!this.active) {
            throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
        }
    }

    @Override
    public final FieldWriter writeIntField(FieldDescriptor field, int v) throws IOException {
        String name = field.name;
        checkActive();
        JsonWriter jsonWriter = this.writer;
        jsonWriter.name(name);
        checkActive();
        jsonWriter.value(v);
        return this;
    }

    @Override
    public final FieldWriter writeLongField(FieldDescriptor field, long v) throws IOException {
        String name = field.name;
        checkActive();
        JsonWriter jsonWriter = this.writer;
        jsonWriter.name(name);
        checkActive();
        jsonWriter.value(v);
        return this;
    }


    @Override
    public final FieldWriter writeObjectField(FieldDescriptor field, final Object value) throws IOException {
        String name = field.name;
        writeNamedObject(value, name);
        return this;
    }

    @Override
    public final ValueWriter writeString(String value) throws IOException {
        checkActive();
        this.writer.value(value);
        return this;
    }

    @Override
    public final ValueWriter writeBoolean(boolean value) throws IOException {
        checkActive();
        this.writer.value(value);
        return this;
    }

    /**
     * The order of checks matters. Numbers, arrays, Collections and Maps are handled before any
     * registered encoder. An encoder registered for a List or Integer class is therefore never
     * used.
     */
    public final JsonValueWriter writeObject(Object value) throws IOException {
        JsonWriter jsonWriter = this.writer;
        if (value == null) {
            jsonWriter.nullValue();
        } else if (value instanceof Number) {
            jsonWriter.value((Number) value);
        } else if (value.getClass().isArray()) {
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                checkActive();
                // Flag 2 is Base64.NO_WRAP, so the bytes become a single string with no line
                // breaks, not a JSON array.
                jsonWriter.value(Base64.encodeToString(bytes, 2));
            } else {
                jsonWriter.beginArray();
                if (value instanceof int[]) {
                    for (int element : (int[]) value) {
                        jsonWriter.value(element);
                    }
                } else if (value instanceof long[]) {
                    for (long element : (long[]) value) {
                        checkActive();
                        jsonWriter.value(element);
                    }
                } else if (value instanceof double[]) {
                    for (double element : (double[]) value) {
                        jsonWriter.value(element);
                    }
                } else if (value instanceof boolean[]) {
                    for (boolean element : (boolean[]) value) {
                        jsonWriter.value(element);
                    }
                } else if (value instanceof Number[]) {
                    // Boxed elements are written through writeObject, so null elements become JSON
                    // null.
                    for (Number element : (Number[]) value) {
                        writeObject(element);
                    }
                } else {
                    // Other object arrays recurse element by element, so nested arrays and maps
                    // are written in full.
                    for (Object element : (Object[]) value) {
                        writeObject(element);
                    }
                }
                jsonWriter.endArray();
            }
        } else if (value instanceof Collection) {
            Collection collection = (Collection) value;
            jsonWriter.beginArray();
            for (Object item : collection) {
                writeObject(item);
            }
            jsonWriter.endArray();
        } else if (value instanceof Map) {
            Map map = (Map) value;
            jsonWriter.beginObject();
            // Entries are written in the map's own iteration order.
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Object key = entry.getKey();
                try {
                    String keyName = (String) key;
                    Object entryValue = entry.getValue();
                    writeNamedObject(entryValue, keyName);
                } catch (ClassCastException e) {
                    // A key that is not a String stops encoding, and the exception carries the key
                    // and its type.
                    throw new EncodingException(String.format("Only String keys are currently supported in maps, got %s of type %s instead.", key, key.getClass()), e);
                }
            }
            jsonWriter.endObject();
        } else {
            // The lookup uses the exact runtime class, so a subclass of a registered type does not
            // match.
            ObjectEncoder objectEncoder = (ObjectEncoder) this.objectEncoders.get(value.getClass());
            if (objectEncoder != null) {
                // The writer opens and closes the object around the encoder, which writes only the
                // fields.
                jsonWriter.beginObject();
                objectEncoder.encode(value, this);
                jsonWriter.endObject();
                return this;
            }
            // A value encoder writes exactly one value, with no surrounding object.
            ValueEncoder valueEncoder = (ValueEncoder) this.valueEncoders.get(value.getClass());
            if (valueEncoder != null) {
                valueEncoder.encode(value, this);
                return this;
            } else if (value instanceof Enum) {
                // An enum is written as its constant name, for example "ANSWERED".
                String name = ((Enum) value).name();
                checkActive();
                jsonWriter.value(name);
            } else {
                // With the throwing fallback, an object has already been opened when the exception
                // is raised.
                jsonWriter.beginObject();
                this.fallbackEncoder.encode(value, this);
                jsonWriter.endObject();
            }
        }
        return this;
    }

    /**
     * With ignoreNullValues set, a null value writes neither name nor value. Otherwise it writes
     * the name followed by null, so "a": null appears only when nulls are kept.
     */
    public final JsonValueWriter writeNamedObject(final Object value, String name) throws IOException {
        boolean ignoreNulls = this.ignoreNullValues;
        JsonWriter jsonWriter = this.writer;
        if (ignoreNulls) {
            if (value != null) {
                checkActive();
                jsonWriter.name(name);
                writeObject(value);
            }
        } else {
            checkActive();
            jsonWriter.name(name);
            if (value == null) {
                jsonWriter.nullValue();
            } else {
                writeObject(value);
            }
        }
        return this;
    }
}
