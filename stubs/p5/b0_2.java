// Stand-in for a library interface under its R8 name p5.b0_2 (probably kotlinx.coroutines'
// CoroutineScope): only the type is used, by androidx.lifecycle.i_2.
package p5;

public interface b0_2 {}
