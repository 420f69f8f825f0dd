// Stand-in for firebase-encoders' ValueEncoder under the name app.json uses.
package encoders;

public interface ValueEncoder<T> extends Encoder<T, ValueWriter> {}
