/*
 * Single-method callback with a no-argument onRelease notification.
 */
package app.player.listener;

public interface OnVideoSizeChangedListener {
    void onRelease();
}
