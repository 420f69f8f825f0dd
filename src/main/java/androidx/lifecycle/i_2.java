package androidx.lifecycle;

import p5.b0_2;

/**
 * Declares no members of its own; concrete subclasses supply what b0_2 requires.
 */
public abstract class i_2 implements b0_2 {}
