package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback (host program, not served). invoke delivers
 * the last reply of a call; invokeAndKeepAlive one of several.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
