// Stand-in for a Play services task callback binder under the name app.net uses: the same binder
// as TaskCallback.
package remote

typealias TaskResultCallback = TaskCallback
