/*
 * Stand-in for the Comscore streaming client's content metadata (see com.comscore.Analytics).
 */
package com.comscore.streaming;

import java.util.HashMap;
import java.util.Map;

/**
 * build() copies the label map, so later edits to the caller's map don't show. Passing a null map
 * makes build() throw NullPointerException.
 */
public final class ContentMetadata {

    private final String playlistTitle;
    private final int mediaType;
    private final Map<String, String> customLabels;

    private ContentMetadata(Builder builder) {
        playlistTitle = builder.playlistTitle;
        mediaType = builder.mediaType;
        customLabels = new HashMap<>(builder.customLabels);
    }

    public static final class Builder {
        private String playlistTitle;
        private int mediaType;
        private Map<String, String> customLabels = new HashMap<>();

        public Builder playlistTitle(String playlistTitle) {
            this.playlistTitle = playlistTitle;
            return this;
        }

        public Builder mediaType(int mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder customLabels(Map<String, String> customLabels) {
            this.customLabels = customLabels;
            return this;
        }

        public ContentMetadata build() {
            return new ContentMetadata(this);
        }
    }
}
