// Stand-in for Google Play Services (com.google.android.gms.common.api): a result that arrives later;
// its callback runs on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    public void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    /** Called by the stand-in when the receiver answers. */
    public void setResult(R result) {
        this.result = result;
        deliver();
    }

    private void deliver() {
        if (result != null && callback != null) {
            final ResultCallback<? super R> cb = callback;
            final R r = result;
            callback = null;
            handler.post(() -> cb.onResult(r));
        }
    }
}
