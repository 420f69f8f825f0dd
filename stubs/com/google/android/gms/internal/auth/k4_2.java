// Stand-in for protobuf-lite's Protobuf schema registry under its R8 name. A message's fields are
// not known here, so a schema makes a message immutable through the message itself.
package com.google.android.gms.internal.auth;

public final class k4_2 {
    public static final k4_2 c = new k4_2();

    /** The schema of a message class. */
    public Schema a(Class type) {
        return new Schema();
    }

    public static final class Schema {
        /** Makes the message immutable. */
        public void c(Object message) {
            ((g3_2) message).d();
        }
    }
}
