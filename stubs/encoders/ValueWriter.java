// Stand-in for firebase-encoders' ValueEncoderContext under the name app.json uses.
package encoders;

import java.io.IOException;

public interface ValueWriter {
    ValueWriter writeString(String value) throws IOException;

    ValueWriter writeBoolean(boolean value) throws IOException;
}
