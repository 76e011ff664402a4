package com.taobao.weex.bridge;

/**
 * Stand-in for the uni-app (Weex) host's callback into JavaScript, which no registry serves:
 * invoke gives the last answer, invokeAndKeepAlive one of several.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
