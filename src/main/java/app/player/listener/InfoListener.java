/*
 * Callback handed the PlayerControl and an int percent through onBufferingUpdate.
 */
package app.player.listener;

import com.zenvaria.xplayer.core.PlayerControl;

public interface InfoListener {
    void onBufferingUpdate(PlayerControl playControl, int percent);
}
