// Stand-in for the Cast framework (Play Services): a session with the receiver and its state. The
// stand-in's sessions are never suspended or resumed.
package com.google.android.gms.cast.framework;

public abstract class Session {
    static final int CONNECTING = 0;
    static final int CONNECTED = 1;
    static final int DISCONNECTING = 2;
    static final int DISCONNECTED = 3;

    int state = CONNECTING;

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public boolean isDisconnecting() {
        return state == DISCONNECTING;
    }

    public boolean isDisconnected() {
        return state == DISCONNECTED;
    }

    public boolean isResuming() {
        return false;
    }

    public boolean isSuspended() {
        return false;
    }
}
