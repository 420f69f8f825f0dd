package androidx.lifecycle;

import kotlinx.coroutines.CoroutineScope;

/**
 * Declares no members of its own; concrete subclasses supply what CoroutineScope requires.
 */
public abstract class i_2 implements CoroutineScope {}
