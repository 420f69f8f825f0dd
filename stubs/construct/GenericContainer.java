// Stand-in for the container type app.gravity.GravityUtils constructs: only the type is used.
package construct;

public final class GenericContainer<T> {}
