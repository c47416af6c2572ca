// Stand-in for Tencent MTA analytics (com.tencent.stat), which no registry serves: settings are accepted and dropped, since nothing is reported anywhere.
package com.tencent.stat;

import android.content.Context;

public final class StatConfig {
    private StatConfig() {
    }

    public static void setDebugEnable(boolean enable) {
    }

    public static void setInstallChannel(Context context, String channel) {
    }
}
