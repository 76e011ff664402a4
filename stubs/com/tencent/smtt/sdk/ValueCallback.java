package com.tencent.smtt.sdk;

/** Stand-in for Tencent's X5 SDK callback type (see QbSdk): one value handed back. */
public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
    void onReceiveValue(T value);
}
