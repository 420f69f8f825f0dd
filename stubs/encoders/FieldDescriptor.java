// Stand-in for firebase-encoders' FieldDescriptor under the name app.json uses: a field's name.
package encoders;

public final class FieldDescriptor {
    public final String name;

    public FieldDescriptor(String name) {
        this.name = name;
    }
}
