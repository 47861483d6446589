/*
 * Keeps one process-wide player and its settings, giving callers a single VideoPlayer that is
 * created on the first prepareDataSource call and reused on later calls. The manager itself comes
 * from a lazily initialised holder class, so it is only built when getInstance is first called.
 */
package com.zenvaria.xplayer;

import android.content.Context;

import com.zenvaria.xplayer.core.DefaultPlayer;
import com.zenvaria.xplayer.core.VideoPlayer;
import com.zenvaria.xplayer.options.PlayerOptions;

import java.io.IOException;

public class PlayerManager {
    private VideoPlayer player;

    private int playerType;
    private PlayerOptions options;

    // 内部类
    private static class InstanceHolder {
        /**
         * Java initialises InstanceHolder only when getInstance first reads it, and class
         * initialisation runs once, so exactly one manager with default options is created at that
         * moment.
         */
        private static final PlayerManager INSTANCE = new PlayerManager();
    }

    // 单例入口
    public static PlayerManager getInstance() {
        return PlayerManager.InstanceHolder.INSTANCE;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerOptions getOptions() {
        return options;
    }

    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    public void setOptions(PlayerOptions options) {
        this.options = options;
    }

    // 私有构造函数
    private PlayerManager() {
        // Starts with the builder's default options, so getOptions returns a usable value until
        // setOptions replaces it.
        options = new PlayerOptions.Builder().build();
    }

    /**
     * The first call builds a DefaultPlayer from the given context. Later calls reuse that player,
     * calling attachContext before setDataSource so the new URL is loaded against the caller's
     * current context. An IOException from setDataSource propagates, but on the first call the
     * player field has already been assigned.
     */
    public VideoPlayer prepareDataSource(String videoUrl, Context context) throws IOException {
        if (player == null) {
            player = new DefaultPlayer(context);
            player.setDataSource(videoUrl);
        } else {
            player.attachContext(context);
            player.setDataSource(videoUrl);
        }
        return player;
    }

}
