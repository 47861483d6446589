/*
 * Single-method callback that is handed the PlayerControl through onPrepared.
 */
package app.player.listener;

import com.zenvaria.xplayer.core.PlayerControl;

public interface OnErrorListener {

    void onPrepared(PlayerControl player);

}
