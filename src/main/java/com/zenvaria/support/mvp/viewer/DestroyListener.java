package com.zenvaria.support.mvp.viewer;

/**
 * Told once when the viewer it registered with is destroyed.
 */
public interface DestroyListener {

    void onDestroy();
}
