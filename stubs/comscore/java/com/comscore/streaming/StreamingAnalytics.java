/*
 * Stand-in for the Comscore streaming client (see com.comscore.Analytics): it follows the playback session and
 * state it is told about, in memory, and sends nothing.
 */
package com.comscore.streaming;

public class StreamingAnalytics {

    private int playbackSessions;
    private ContentMetadata metadata;
    private String state = "idle";
    private long startPosition;

    public synchronized void createPlaybackSession() {
        playbackSessions++;
        metadata = null;
        state = "idle";
    }

    public synchronized void setMetadata(ContentMetadata metadata) {
        this.metadata = metadata;
    }

    public synchronized void startFromPosition(long positionInMillis) {
        startPosition = positionInMillis;
    }

    public synchronized void notifyPlay() {
        state = "playing";
    }

    public synchronized void notifyPause() {
        state = "paused";
    }

    public synchronized void notifyEnd() {
        state = "ended";
    }

    public synchronized void notifyBufferStart() {
        state = "buffering";
    }

    public synchronized void notifyBufferStop() {
        if (state.equals("buffering")) {
            state = "playing";
        }
    }
}
