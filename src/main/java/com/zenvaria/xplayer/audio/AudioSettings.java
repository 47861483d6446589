package com.zenvaria.xplayer.audio;

/**
 * 供底层音频处理链读取的全局配置开关。
 * 
 * <p>当前仅承载“响度归一化”开关；该开关会被 {@link LoudnessNormalizingProcessor}
 * 在每次音频 buffer 处理时读取，切换后即时生效，无需重建渲染器。
 */
public final class AudioSettings {

    /**
     * Volatile so a change made on another thread is seen by the audio thread on its next chunk.
     */
    private static volatile boolean enabled = true;

    private AudioSettings() {
    }

    /**
     * @return {@code true} 表示开启响度归一化（默认）。
     */
    public static boolean getEnabled() {
        return enabled;
    }

    /**
     * @param enabled {@code true} 开启、{@code false} 关闭响度归一化。
     */
    public static void setEnabled(boolean enabled) {
        AudioSettings.enabled = enabled;
    }
}
