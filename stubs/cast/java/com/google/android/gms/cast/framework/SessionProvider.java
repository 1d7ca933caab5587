// Stand-in for the Cast framework (Play Services): a provider of other kinds of sessions; the stand-in
// has only cast sessions.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
