// Stand-in for firebase-encoders' Encoder under the name app.json uses: writes a value through a
// context.
package encoders;

import java.io.IOException;

public interface Encoder<T, C> {
    void encode(T value, C context) throws IOException;
}
