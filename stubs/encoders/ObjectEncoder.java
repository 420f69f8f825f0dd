// Stand-in for firebase-encoders' ObjectEncoder under the name app.json uses.
package encoders;

public interface ObjectEncoder<T> extends Encoder<T, FieldWriter> {}
