// Stand-in for the Cast framework (Play Services): the media notification's options. The stand-in
// shows no media notification, so the builder keeps nothing.
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {
    public static final class Builder {
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            return this;
        }

        public Builder setSkipStepMs(long skipStepMs) {
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            return this;
        }

        public Builder setSmallIconDrawableResId(int resId) {
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions();
        }
    }
}
