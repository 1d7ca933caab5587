/*
 * Stand-in for the Comscore analytics client: its Android library needs a native part that only loads on a
 * device, and its measurement servers are not reachable here. It keeps the configuration in memory and sends
 * nothing.
 */
package com.comscore;

import android.content.Context;

public final class Analytics {

    private static final Configuration configuration = new Configuration();
    private static Context startedWith;

    private Analytics() {
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static synchronized void start(Context context) {
        startedWith = context;
    }
}
