// Stand-in for the Cast framework (Play Services): chooses which of a media item's images a widget
// shows.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public class ImagePicker {
    public static final int IMAGE_TYPE_MINI_CONTROLLER_THUMBNAIL = 3;

    public WebImage onPickImage(MediaMetadata mediaMetadata, int type) {
        return mediaMetadata != null && mediaMetadata.hasImages() ? mediaMetadata.getImages().get(0) : null;
    }
}
