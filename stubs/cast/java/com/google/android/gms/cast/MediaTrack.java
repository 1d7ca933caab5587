// Stand-in for the Cast framework (Play Services): a track of the media the receiver plays.
package com.google.android.gms.cast;

public final class MediaTrack {
    public static final int TYPE_TEXT = 1;

    private final long id;
    private final int type;

    MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
