// Stand-in for the Cast framework (Play Services): reads the OptionsProvider that the manifest names,
// registers the one simulated receiver as a route with androidx.mediarouter, and owns the
// SessionManager.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static final String RECEIVER_NAME = "Vardagsrummet";

    private static CastContext instance;

    private final CastOptions castOptions;
    private final MediaRouteSelector mergedSelector;
    private final SessionManager sessionManager;

    public static synchronized CastContext getSharedInstance(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
        if (instance == null) {
            instance = new CastContext(context.getApplicationContext());
        }
        return instance;
    }

    private CastContext(Context appContext) {
        castOptions = readOptionsProvider(appContext).getCastOptions(appContext);
        String category = "com.google.android.gms.cast.CATEGORY_CAST/" + castOptions.getReceiverApplicationId();
        mergedSelector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        MediaRouter router = MediaRouter.getInstance(appContext);
        sessionManager = new SessionManager(router, mergedSelector);
        // Receivers are not discovered on the network as in the real framework: a single route
        // with a fixed name comes from this in-process provider.
        router.addProvider(new ReceiverRouteProvider(appContext, category));
        router.addCallback(mergedSelector, sessionManager.routeCallback);
    }

    private static OptionsProvider readOptionsProvider(Context appContext) {
        try {
            Bundle metaData = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String className = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            if (className == null) {
                throw new IllegalStateException("The manifest names no OptionsProvider as meta-data " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
            return (OptionsProvider) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }

    /** Publishes the one simulated receiver as a remote route, connected while it is selected. */
    private static final class ReceiverRouteProvider extends MediaRouteProvider {
        private final IntentFilter filter = new IntentFilter();

        ReceiverRouteProvider(Context context, String category) {
            super(context);
            filter.addCategory(category);
            publish(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED);
        }

        private void publish(int connectionState) {
            setDescriptor(new MediaRouteProviderDescriptor.Builder()
                    .addRoute(new MediaRouteDescriptor.Builder("receiver-1", RECEIVER_NAME)
                            .addControlFilter(filter)
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .setConnectionState(connectionState)
                            .build())
                    .build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {
                @Override
                public void onSelect() {
                    publish(MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED);
                }

                @Override
                public void onUnselect(int reason) {
                    publish(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED);
                }
            };
        }
    }
}
