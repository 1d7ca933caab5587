// Stand-in for the Cast framework (Play Services): the app's class that the manifest names and that
// CastContext asks for the cast options.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context appContext);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
