/*
 * Callback handed the PlayerControl and an int info code through onInfo.
 */
package app.player.listener;

import com.zenvaria.xplayer.core.PlayerControl;

public interface InfoListener {
    void onInfo(PlayerControl playControl, int what);
}
