// Stand-in for Play services' AbstractSafeParcelable under the name the fragments use; it hands on
// to the real class.
package safeparcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class ParcelableBase extends AbstractSafeParcelable {}
