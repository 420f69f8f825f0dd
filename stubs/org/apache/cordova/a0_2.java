// Stand-in for a library interface under its R8 name org.apache.cordova.a0_2: only the type is
// used, by app.net.ArrayUtils.
package org.apache.cordova;

public interface a0_2 {}
