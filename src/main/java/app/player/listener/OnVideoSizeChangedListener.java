/*
 * Single-method callback with a no-argument onFirstFrameRendered notification.
 */
package app.player.listener;

public interface OnVideoSizeChangedListener {
    void onFirstFrameRendered();
}
