// Stand-in for Google Play Services (com.google.android.gms.common): the result codes the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
