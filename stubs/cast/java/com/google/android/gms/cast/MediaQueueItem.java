// Stand-in for the Cast framework (Play Services): one item of the receiver's queue.
package com.google.android.gms.cast;

public class MediaQueueItem {
    private final MediaInfo media;
    boolean autoplay = true;
    // Seconds, as ints: the app passes its playlist's whole seconds.
    int startTime;
    int preloadTime;
    int itemId;

    MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public static class Builder {
        private final MediaQueueItem item;

        public Builder(MediaInfo media) {
            item = new MediaQueueItem(media);
        }

        public Builder setAutoplay(boolean autoplay) {
            item.autoplay = autoplay;
            return this;
        }

        public Builder setStartTime(int startTime) {
            item.startTime = startTime;
            return this;
        }

        public Builder setPreloadTime(int preloadTime) {
            item.preloadTime = preloadTime;
            return this;
        }

        public MediaQueueItem build() {
            return item;
        }
    }
}
