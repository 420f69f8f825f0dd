// Stand-in for firebase-encoders' ObjectEncoderContext under the name app.json uses.
package encoders;

import java.io.IOException;

public interface FieldWriter {
    FieldWriter writeIntField(FieldDescriptor field, int value) throws IOException;

    FieldWriter writeLongField(FieldDescriptor field, long value) throws IOException;

    FieldWriter writeObjectField(FieldDescriptor field, Object value) throws IOException;
}
