// Stand-in for the Guava set type under the name app.net.ArrayUtils uses: only the type is used.
package collect;

import java.util.Set;

public interface ElementSet extends Set<Object> {}
