// Stand-in for the Cast framework (Play Services): the simulated receiver's media status; the stream
// position moves with the main looper's clock while playing.
package com.google.android.gms.cast;

import android.os.SystemClock;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int REPEAT_MODE_REPEAT_ALL = 1;

    MediaInfo mediaInfo;
    int playerState = PLAYER_STATE_IDLE;
    int preloadedItemId;
    long[] activeTrackIds = new long[0];
    long positionMs;
    long playingSinceMs;

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getPreloadedItemId() {
        return preloadedItemId;
    }

    public long[] getActiveTrackIds() {
        return activeTrackIds;
    }

    /**
     * Unlike the real class, whose position stays at the last reported status, this advances with
     * uptime while playing, capped at the known duration.
     */
    public long getStreamPosition() {
        if (playerState != PLAYER_STATE_PLAYING) {
            return positionMs;
        }
        long position = positionMs + SystemClock.uptimeMillis() - playingSinceMs;
        long duration = mediaInfo.streamDuration;
        return duration >= 0 ? Math.min(position, duration) : position;
    }
}
