/*
 * Holds only the page field and an empty permission hook; the real base class has further
 * lifecycle hooks.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Stand-in for the uni-app (Weex) host's module base class, which no registry serves.
 * The host sets mWXSDKInstance and hands the page's permission results to its modules.
 */
public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
