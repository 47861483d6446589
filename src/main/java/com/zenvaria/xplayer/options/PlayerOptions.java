/*
 * Holds the player settings: decoder mode, render type, looping, frame-drop value, scale mode and
 * the list of player types to choose from. Instances are made only through Builder. The Builder
 * starts from its field defaults, or from an existing instance via copyFrom, and build() copies
 * its fields into a new PlayerOptions. After build, only the render type and scale mode can still
 * be changed on the instance. IjkPlayerImpl reads the frame-drop value from these options when it
 * configures a new player.
 */
package com.zenvaria.xplayer.options;

import app.player.PlayerType;
import app.player.RenderType;
import app.player.ScaleMode;

public class PlayerOptions {

    /**
     * 解码模式
     * 默认为1
     */
    private int decoderMode;
    /**
     * 画面渲染类型
     * 默认为TextureView渲染
     */
    private RenderType renderType;
    /**
     * 播放是否循环
     * 默认为false
     */
    private boolean looping;
    /**
     * 丢帧设置
     */
    private int frameDrop;
    /**
     * 画面缩放模式
     * 默认为CENTER模式
     */
    private ScaleMode scaleType;

    /**
     * 可选用的播放器类型
     * 默认播放器为EXO_PLAYER
     */
    private PlayerType[] playerTypes;

    public int getFrameDrop() {
        return frameDrop;
    }

    public int getDecoderMode() {
        return decoderMode;
    }

    public PlayerType[] getPlayerTypes() {
        return playerTypes;
    }

    public RenderType getRenderType() {
        return renderType;
    }

    public ScaleMode getScaleType() {
        return scaleType;
    }

    public boolean isLooping() {
        return looping;
    }

    public PlayerOptions setRenderType(RenderType renderType) {
        this.renderType = renderType;
        return this;
    }

    public void setScaleType(ScaleMode scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Copies every field from the builder. The playerTypes array is copied by reference, so the
     * built options and the builder share the same array.
     */
    private PlayerOptions(Builder builder) {
        decoderMode = builder.decoderMode;
        renderType = builder.renderType;
        looping = builder.looping;
        frameDrop = builder.frameDrop;
        scaleType = builder.scaleType;
        playerTypes = builder.playerTypes;
    }

    /**
     * Each field starts at the default used when its with* method is never called, so new
     * Builder().build() gives decoder mode 1, TEXTURE_VIEW, no looping, frame drop -2, CENTER and
     * only EXO_PLAYER.
     */
    public static class Builder {
        /**
         * 解码模式, 默认1
         */
        private int decoderMode = 1;
        /**
         * 渲染模式, 默认TextureView
         */
        private RenderType renderType = RenderType.TEXTURE_VIEW;
        /**
         * 是否循环
         */
        private boolean looping = false;
        /**
         * 丢帧设置, 默认-2
         */
        private int frameDrop = -2;
        /**
         * 画面缩放模式, 默认居中
         */
        private ScaleMode scaleType = ScaleMode.CENTER;
        /**
         * 可选用的播放器列表
         */
        private PlayerType[] playerTypes = {PlayerType.EXO_PLAYER};

        public PlayerOptions build() {
            return new PlayerOptions(this);
        }

        /**
         * The default of -2 lies outside the -1..120 range that IjkPlayerImpl accepts, so the ijk
         * "framedrop" option is left unset unless a value in that range is given here.
         */
        public Builder withFrameDrop(int frameDrop) {
            this.frameDrop = frameDrop;
            return this;
        }

        /**
         * Overwrites every builder field, so any with* calls meant to change the copy must come
         * after this call. The playerTypes array is shared with fromOptions, not duplicated.
         */
        public Builder copyFrom(PlayerOptions fromOptions) {
            decoderMode = fromOptions.decoderMode;
            renderType = fromOptions.renderType;
            looping = fromOptions.looping;
            frameDrop = fromOptions.frameDrop;
            scaleType = fromOptions.scaleType;
            playerTypes = fromOptions.playerTypes;
            return this;
        }

        /**
         * 解码模式
         */
        public Builder withDecoderMode(int decoderMode) {
            this.decoderMode = decoderMode;
            return this;
        }

        /**
         * 可选播放器列表
         */
        public Builder withPlayerTypes(PlayerType... playerTypes) {
            // The varargs array is stored as given. A call with no arguments stores an empty
            // array, and passing an existing array keeps that same array.
            this.playerTypes = playerTypes;
            return this;
        }

        /**
         * 渲染模式
         */
        public Builder withRenderType(RenderType renderType) {
            this.renderType = renderType;
            return this;
        }

        /**
         * 画面缩放模式
         */
        public Builder withScaleType(ScaleMode scaleType) {
            this.scaleType = scaleType;
            return this;
        }

        public Builder withLooping(boolean looping) {
            this.looping = looping;
            return this;
        }
    }
}
