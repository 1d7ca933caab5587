// Stand-in for the Cast framework (Play Services): starts a session when the receiver's route is
// selected through androidx.mediarouter and ends it when the route is unselected or on
// endCurrentSession.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private final MediaRouter router;
    private final MediaRouteSelector selector;
    private CastSession currentSession;
    private int sessionCount;

    final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (currentSession == null) {
                startSession(route);
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (currentSession != null) {
                endSession();
            }
        }
    };

    SessionManager(MediaRouter router, MediaRouteSelector selector) {
        this.router = router;
        this.selector = selector;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * sessionClass is ignored here and every listener gets CastSession events, while Play Services
     * delivers only sessions of the class given.
     */
    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public void endCurrentSession(boolean stopCasting) {
        if (currentSession == null || currentSession.isDisconnecting()) {
            return;
        }
        currentSession.state = Session.DISCONNECTING;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(currentSession);
        }
        if (router.getSelectedRoute().matchesSelector(selector)) {
            // The route callback ends the session.
            router.unselect(stopCasting ? MediaRouter.UNSELECT_REASON_STOPPED : MediaRouter.UNSELECT_REASON_DISCONNECTED);
        } else {
            endSession();
        }
    }

    private void startSession(MediaRouter.RouteInfo route) {
        CastSession session = new CastSession(new CastDevice(route.getName()));
        currentSession = session;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        String sessionId = "session-" + ++sessionCount;
        // The receiver app launches after the route is picked.
        handler.post(() -> {
            // A session ended before this runs simply never connects; onSessionStartFailed is
            // never sent here, though Play Services can send it.
            if (currentSession == session && session.isConnecting()) {
                session.state = Session.CONNECTED;
                for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
                    listener.onSessionStarted(session, sessionId);
                }
            }
        });
    }

    private void endSession() {
        CastSession session = currentSession;
        if (!session.isDisconnecting()) {
            session.state = Session.DISCONNECTING;
            for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
                listener.onSessionEnding(session);
            }
        }
        currentSession = null;
        session.state = Session.DISCONNECTED;
        session.getRemoteMediaClient().stop();
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            // The error is always 0 here, where Play Services can report a failure code.
            listener.onSessionEnded(session, 0);
        }
    }
}
