// Stand-in for protobuf-lite's AbstractMessageLite.Builder under its R8 name: only the type is used.
package com.google.android.gms.internal.auth;

public abstract class h2_2<MessageType, BuilderType> {}
