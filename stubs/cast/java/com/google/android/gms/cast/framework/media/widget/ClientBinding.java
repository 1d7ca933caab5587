// Stand-in for the Cast framework (Play Services): follows the current session's media client for a
// widget and tells it of every change.
package com.google.android.gms.cast.framework.media.widget;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Keeps a widget bound to the current cast session's media client. start() registers for session
 * events and binds the current session, session start rebinds, session end unbinds, and every bind
 * or unbind, status change or progress tick calls onUpdate. Resume and suspend events are ignored.
 */
abstract class ClientBinding implements SessionManagerListener<CastSession> {
    private final SessionManager sessionManager;
    private final RemoteMediaClient.Callback callback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            onUpdate();
        }
    };
    private final RemoteMediaClient.ProgressListener progressListener = (progressMs, durationMs) -> onUpdate();
    CastSession session;

    ClientBinding(Context context) {
        sessionManager = CastContext.getSharedInstance(context).getSessionManager();
    }

    /** session is null while there is none. */
    abstract void onUpdate();

    void start() {
        sessionManager.addSessionManagerListener(this, CastSession.class);
        bind(sessionManager.getCurrentCastSession());
    }

    /** Unbinds without telling: the widget is going away. */
    void stop() {
        sessionManager.removeSessionManagerListener(this, CastSession.class);
        unbind();
    }

    private void unbind() {
        if (session != null) {
            session.getRemoteMediaClient().unregisterCallback(callback);
            session.getRemoteMediaClient().removeProgressListener(progressListener);
        }
        session = null;
    }

    private void bind(CastSession newSession) {
        unbind();
        session = newSession;
        if (session != null) {
            session.getRemoteMediaClient().registerCallback(callback);
            session.getRemoteMediaClient().addProgressListener(progressListener, 1000);
        }
        onUpdate();
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        bind(session);
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        bind(null);
    }

    @Override
    public void onSessionStarting(CastSession session) {
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
    }

    @Override
    public void onSessionEnding(CastSession session) {
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
    }
}
