// Stand-in for Play services' GmsClient as app.gravity and app.net use it: the client whose service
// a call is sent to.
package remote;

public interface RemoteClient {
    Object getService();
}
