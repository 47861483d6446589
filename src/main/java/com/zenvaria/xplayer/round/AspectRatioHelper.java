/*
 * Computes the pixel size, as a {width, height} pair, for a video of given dimensions inside an
 * available area. defaultSize passes MODE_NONE, which skips the scale logic and returns the
 * available area unchanged. fittedSize with MODE_ASPECT reads the player-wide scale type and sizes
 * the video by it. Any result with a non-positive side falls back to the available area.
 */
package com.zenvaria.xplayer.round;

import app.player.ScaleMode;

import com.zenvaria.xplayer.PlayerManager;

public class AspectRatioHelper {

    /**
     * Call codes for fittedSize: only MODE_ASPECT applies the scale mode, and any other value
     * yields the available size.
     */
    public static final int MODE_NONE = 12;
    public static final int MODE_ASPECT = 13;

    private AspectRatioHelper() {
    }


    /**
     * 默认视频播放尺寸-不适配任何缩放模式
     *
     * @param aspectRatioX 视频宽度
     * @param aspectRatioY 视频高度
     * @param videoWidth   可用宽度
     * @param videoHeight  可用高度
     * @return 视频播放尺寸
     */
    public static int[] defaultSize(float aspectRatioX, float aspectRatioY, float videoWidth, float videoHeight) {
        return fittedSize(aspectRatioX, aspectRatioY, videoWidth, videoHeight, MODE_NONE);
    }

    /**
     * 视频尺适配屏幕后的尺寸
     *
     * @param aspectRatioX 视频宽度
     * @param aspectRatioY 视频高度
     * @param videoWidth   可用宽度
     * @param videoHeight  可用高度
     * @param callCode     适配调用来源
     * @return 视频播放尺寸
     */
    public static int[] fittedSize(float aspectRatioX, float aspectRatioY, float videoWidth, float videoHeight, int callCode) {
        int width = 0, height = 0;
        if (callCode == MODE_ASPECT) {
            ScaleMode scaleMode = PlayerManager.getInstance().getOptions().getScaleType();
            // Every size-dependent mode needs all four inputs positive, which also keeps the
            // divisions below away from zero.
            boolean isCompleted = aspectRatioX > 0 && aspectRatioY > 0 && videoWidth > 0 && videoHeight > 0;
            if (scaleMode == null) {
                scaleMode = ScaleMode.STRETCH;
            }
            switch (scaleMode) {
                case CENTER_CROP:
                    if (isCompleted) {
                        float aspectRatio = aspectRatioX / aspectRatioY;
                        float screenRatio = videoWidth / videoHeight;
                        // Crop fills one side and lets the other overflow. Example: a 1920x1080
                        // video in 1000x1000 has screen ratio 1.0, below 1.78, so height is 1000
                        // and width is (int)(1000*1.7778)=1777.
                        if (screenRatio > aspectRatio) {
                            width = (int) videoWidth;
                            height = (int) (width / aspectRatio);
                        } else {
                            height = (int) videoHeight;
                            width = (int) (height * aspectRatio);
                        }

                    }
                    break;
                case CENTER:
                    if (isCompleted) {
                        float aspectRatio = aspectRatioX / aspectRatioY;
                        float screenRatio = videoWidth / videoHeight;
                        // Fit uses the opposite test, so both sides stay inside the area: the same
                        // 1920x1080 video in 1000x1000 gets width 1000 and height
                        // (int)(1000/1.7778)=562.
                        if (screenRatio < aspectRatio) {
                            width = (int) videoWidth;
                            height = (int) (videoWidth / aspectRatio);
                        } else {
                            height = (int) videoHeight;
                            width = (int) (videoHeight * aspectRatio);
                        }
                    }
                    break;
                // Fixed ratios ignore the video's shape and the available width: a height of 900
                // gives width 1600 for 16:9 or 1200 for 4:3, which may exceed the area.
                case T16_9:
                    if (isCompleted) {
                        float aspectRatio = 16f / 9f;
                        height = (int) videoHeight;
                        width = (int) (height * aspectRatio);
                    }
                    break;
                case T4_3:
                    if (isCompleted) {
                        float aspectRatio = 4f / 3f;
                        height = (int) videoHeight;
                        width = (int) (height * aspectRatio);
                    }
                    break;
                case STRETCH:
                default:
                    width = (int) videoWidth;
                    height = (int) videoHeight;
                    break;
            }
        }
        // Catches non-MODE_ASPECT calls and size modes that were skipped because an input was not
        // positive.
        if (width <= 0 || height <= 0) {
            width = (int) videoWidth;
            height = (int) videoHeight;
        }
        return new int[]{width, height};
    }

}
