// Stand-in for the old Weibo SDK entry point (com.sina.weibo.sdk.WbSdk), which no registry serves (AuthInfo comes from the served core 11.11.1): keeps the AuthInfo it is given.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public final class WbSdk {
    private static AuthInfo authInfo;

    private WbSdk() {
    }

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }

    /** The AuthInfo given to install, or null before it. */
    public static AuthInfo getAuthInfo() {
        return authInfo;
    }
}
