/*
 * Single-method callback that is handed the PlayerControl through onCompletion.
 */
package app.player.listener;

import com.zenvaria.xplayer.core.PlayerControl;

public interface CompletionListener {
    void onCompletion(PlayerControl playControl);
}
