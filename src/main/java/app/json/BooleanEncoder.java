/*
 * Value encoder that writes a Boolean as a JSON boolean through the given value writer.
 */
package app.json;

import java.io.IOException;

import encoders.ValueEncoder;
import encoders.ValueWriter;

public final class BooleanEncoder implements ValueEncoder {
  @Override
  public void encode(Object obj, Object valueWriter) throws IOException {
    ((ValueWriter) valueWriter).writeBoolean((Boolean) obj);
  }
}
