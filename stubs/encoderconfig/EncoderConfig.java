// Stand-in for firebase-encoders' EncoderConfig under the name app.json uses: only the type is
// used.
package encoderconfig;

public interface EncoderConfig<T extends EncoderConfig<T>> {}
