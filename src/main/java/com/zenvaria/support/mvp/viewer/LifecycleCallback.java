package com.zenvaria.support.mvp.viewer;

/**
 * Lifecycle events a viewer forwards to what registered with addLifecycleCallback.
 */
public interface LifecycleCallback {

    void onStart();

    void onStop();

    void onDestroy();
}
