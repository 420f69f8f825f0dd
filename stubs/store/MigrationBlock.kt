// Stand-in for androidx.datastore's migration step under the name app.gravity.GravityUtils uses: the
// migrations to run, the list their clean-ups are added to, and the continuation it resumes.
package store

import kotlin.coroutines.Continuation

class MigrationBlock(
    @JvmField val migrations: List<*>,
    @JvmField val cleanUps: MutableList<suspend () -> Unit>,
    @JvmField val completion: Continuation<*>?,
)
