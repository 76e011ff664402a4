/*
 * Keeps only the Context, unlike the real Weex instance, which also renders and manages the page.
 */
package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the uni-app (Weex) host's page instance, which no registry serves:
 * the page a module belongs to, made on the page's Context.
 */
public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
