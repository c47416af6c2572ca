// Stand-in for Tencent MTA analytics (com.tencent.stat), which no registry serves: page tracking is a no-op, since there is no analytics server.
package com.tencent.stat;

import android.app.Application;

public final class StatService {
    private StatService() {
    }

    /** The real SDK would count activity pages from here; with nothing to report to, it does nothing. */
    public static void registerActivityLifecycleCallbacks(Application application) {
    }
}
