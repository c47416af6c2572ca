// Stand-in for the old Weibo share handler (com.sina.weibo.sdk.share.WbShareHandler), which no registry serves: registration only, no share is sent.
package com.sina.weibo.sdk.share;

import android.app.Activity;

import com.sina.weibo.sdk.WbSdk;

public class WbShareHandler {
    public WbShareHandler(Activity activity) {
    }

    /** Succeeds once WbSdk.install has been given an AuthInfo. */
    public boolean registerApp() {
        return WbSdk.getAuthInfo() != null;
    }
}
