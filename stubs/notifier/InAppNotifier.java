// Stand-in for a library interface under the name app.gravity.GravityUtils implements: only the
// type is used.
package notifier;

public interface InAppNotifier {}
