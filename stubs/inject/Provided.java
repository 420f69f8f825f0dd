// Stand-in for Firebase's component Provider under the name BackgroundTask's merged provide() step
// uses; it is the real com.google.firebase.inject.Provider.
package inject;

public interface Provided extends com.google.firebase.inject.Provider<Object> {}
