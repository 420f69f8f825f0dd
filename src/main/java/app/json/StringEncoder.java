package app.json;

import java.io.IOException;

import encoders.ValueEncoder;
import encoders.ValueWriter;

/**
 * Writes obj as a JSON string; obj must be a String.
 */
public final class StringEncoder implements ValueEncoder {
  @Override
  public void encode(Object obj, Object valueWriter) throws IOException {
    ((ValueWriter) valueWriter).writeString((String) obj);
  }
}
