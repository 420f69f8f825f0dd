// Stand-in for Play services' parcel helper (zzc) as app.gravity and app.net use it: the class loader
// parcelables are read with.
package remote;

public final class ParcelSupport {
    public static final ClassLoader marker = ParcelSupport.class.getClassLoader();
}
