package app.json;

import encoders.EncodingException;
import encoders.ObjectEncoder;

/**
 * Fallback for types with no encoder; always throws EncodingException naming the class.
 */
public final class UnknownTypeEncoder implements ObjectEncoder {
  @Override
  public void encode(Object obj, Object fieldWriter) {
    throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
  }
}
