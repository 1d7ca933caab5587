// Stand-in for the Cast framework (Play Services): the media options that the widgets read. The
// stand-in shows no media notification, so notification options are taken and not kept.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    private ImagePicker imagePicker;
    private String expandedControllerActivityClassName;

    public ImagePicker getImagePicker() {
        return imagePicker;
    }

    public String getExpandedControllerActivityClassName() {
        return expandedControllerActivityClassName;
    }

    public static final class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setImagePicker(ImagePicker imagePicker) {
            options.imagePicker = imagePicker;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            options.expandedControllerActivityClassName = className;
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            return this;
        }

        public CastMediaOptions build() {
            return options;
        }
    }
}
