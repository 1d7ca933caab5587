// Stand-in for Google Play Services (com.google.android.gms.common.api): the result of a call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
