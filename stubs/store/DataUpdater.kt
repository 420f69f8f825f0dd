// Stand-in for androidx.datastore's InitializerApi under the name app.gravity.GravityUtils uses:
// what updates the stored data.
package store

interface DataUpdater {
    suspend fun update(block: MigrationBlock)
}
