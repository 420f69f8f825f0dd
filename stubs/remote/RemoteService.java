// Stand-in for Play services' BaseProxy as app.gravity and app.net use it: the client side of a
// binder interface.
package remote;

import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteService {
    /** A new parcel that starts with the interface token. */
    Parcel obtainParcel();

    /** Sends call code with data. */
    void transact(int code, Parcel data) throws RemoteException;
}
