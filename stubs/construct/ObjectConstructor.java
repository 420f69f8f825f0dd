// Stand-in for Gson's ObjectConstructor under the name app.gravity.GravityUtils uses.
package construct;

public interface ObjectConstructor {
    /** A new instance. */
    Object construct();
}
