/*
 * Sets the owner's f field to true on ON_START and to false on ON_STOP; every other lifecycle
 * event is ignored, and so is the source argument.
 */
package app.gravity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class StartStopObserver(
    @JvmField val owner: androidx.savedstate.a_2,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            owner.f = true
        } else if (event == Lifecycle.Event.ON_STOP) {
            owner.f = false
        }
    }
}
