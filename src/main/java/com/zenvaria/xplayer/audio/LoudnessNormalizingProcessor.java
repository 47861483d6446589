/*
 * Evens out the loudness of 16-bit PCM audio by scaling it chunk by chunk. queueInput splits each
 * buffer into chunks of about 20 ms, sized in onConfigure, and passes each chunk to applyGain.
 * applyGain measures RMS and peak, moves a tracked average level, derives a target gain, smooths
 * it asymmetrically, caps it at a peak-safe value and writes ramped samples to the output.
 * averageLevel and currentGain carry over across chunks and buffers, and AudioSettings is read for
 * every chunk.
 */
package com.zenvaria.xplayer.audio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 逐块（chunk-based）音量归一化处理器。
 * 每 chunkFrames 个样本更新一次 gain，输出 buffer 大小与输入一致。
 */
public class LoudnessNormalizingProcessor extends BaseAudioProcessor {

    private static final float TARGET_LEVEL = 0.10f;       // 目标 RMS（相对于满量程）
    private static final float MIN_GAIN = 0.2f;            // 最小增益（响亮轨道缩小）
    private static final float MAX_GAIN = 3.0f;            // 最大增益（避免严重削峰）
    private static final float SILENCE_THRESHOLD = 0.003f; // 低于此 RMS 视为静音，不更新平均响度
    private static final float ATTACK_COEFFICIENT = 0.35f;  // 响度上升时平均响度的跟踪速度
    private static final float RELEASE_COEFFICIENT = 0.012f; // 响度下降时平均响度的跟踪速度
    private static final float DECREASE_SMOOTHING = 0.5f;   // gain 下降时的平滑系数（快速缩小，压峰值）
    private static final float INCREASE_SMOOTHING = 0.025f; // gain 上升时的平滑系数（慢速拉起，避免弱轨被过度放大）
    private static final float MAX_SAMPLE_VALUE = 31000f;   // 峰值保护时输出样本绝对值上限，略低于满量程

    /**
     * channelCount and chunkFrames are set only in onConfigure, so queueInput depends on
     * onConfigure having run first.
     */
    private int channelCount;
    private int chunkFrames;   // 每次 gain 更新覆盖的 short 样本数（帧数 × 声道数）
    /**
     * Starting at the target level makes the first target gain exactly 1.0.
     */
    private float averageLevel = TARGET_LEVEL;
    private float currentGain = 1.0f;

    private void applyGain(ByteBuffer src, int shortOffset, int sampleCount, ByteBuffer dst) {
        double sumSquares = 0;
        int peakAbs = 0;
        for (int i = 0; i < sampleCount; i++) {
            int sample = src.getShort(shortOffset + i * 2);
            sumSquares += (double) sample * sample;
            int abs = sample < 0 ? -sample : sample;
            if (abs > peakAbs) {
                peakAbs = abs;
            }
        }
        // Dividing by 32768 expresses RMS as a fraction of full scale; for example, a constant
        // sample of 3277 gives about 0.10, which is the target level.
        float rms = (float) (Math.sqrt(sumSquares / sampleCount) / 32768.0);

        boolean enabled = AudioSettings.getEnabled();

        // 计算目标 gain（响度归一化开关关闭时固定为 1.0，不改动响度）
        float targetGain;
        if (enabled) {
            if (rms > SILENCE_THRESHOLD) {
                // 跟踪平均响度（快速上升以快速触发压峰，慢速下降）
                float speed = rms > averageLevel ? ATTACK_COEFFICIENT : RELEASE_COEFFICIENT;
                // For example, from 0.10 a chunk with an RMS of 0.30 raises the average by 0.2 ×
                // 0.35 = 0.07 to 0.17, while a chunk at 0.05 lowers it by only 0.0006.
                averageLevel += (rms - averageLevel) * speed;
            }
            // 静音时保持 averageLevel 不变

            targetGain = TARGET_LEVEL / Math.max(averageLevel, 0.0001f);
            if (targetGain < MIN_GAIN) targetGain = MIN_GAIN;
            else if (targetGain > MAX_GAIN) targetGain = MAX_GAIN;
        } else {
            targetGain = 1.0f;
        }

        // gain 不对称平滑：下降快（避免削顶失真），上升慢（避免非峰值区域瞬间拉起）
        float oldGain = currentGain;
        // For example, moving from 1.0 toward 0.59 halves the gap in one chunk to reach 0.795,
        // while moving toward 3.0 rises by only 0.05 per chunk.
        float newGain = oldGain + (targetGain - oldGain)
                * (targetGain < oldGain ? DECREASE_SMOOTHING : INCREASE_SMOOTHING);

        // 峰值保护：归一化开启时，或 gain 仍大于 1 时，保证本块处理后不超出安全电平
        if (peakAbs > 0) {
            // For example, a peak of 20000 allows a gain of at most 1.55, so 20000 × 1.55 = 31000
            // stays below 32767. oldGain is capped as well, so the ramp also starts at a safe
            // value. With normalization off, gains at or below 1.0 are not capped.
            float peakSafeGain = MAX_SAMPLE_VALUE / peakAbs;
            if (enabled || newGain > 1.0f) {
                if (newGain > peakSafeGain) {
                    newGain = peakSafeGain;
                }
                if (oldGain > peakSafeGain) {
                    oldGain = peakSafeGain;
                }
            }
        }

        currentGain = newGain;

        // 快速路径：gain 保持为 1 时直接逐样本复制
        if (oldGain == 1.0f && newGain == 1.0f) {
            for (int i = 0; i < sampleCount; i++) {
                dst.putShort(src.getShort(shortOffset + i * 2));
            }
            return;
        }

        // 线性插值 gain，防止 chunk 边界处的 gain 跳变
        float gainDelta = (newGain - oldGain) / Math.max(1, sampleCount / channelCount);
        float gain = oldGain;
        for (int i = 0; i < sampleCount; i++) {
            // Samples are interleaved, so an index that is a multiple of channelCount marks the
            // first sample of the next frame.
            if (i > 0 && i % channelCount == 0) {
                gain += gainDelta;
            }
            int raw = src.getShort(shortOffset + i * 2);
            int processed = Math.round(raw * gain);
            // Clamping keeps the product within the 16-bit range before it is narrowed to short.
            if (processed > Short.MAX_VALUE) processed = Short.MAX_VALUE;
            else if (processed < Short.MIN_VALUE) processed = Short.MIN_VALUE;
            dst.putShort((short) processed);
        }
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int start = inputBuffer.position();
        int end = inputBuffer.limit();
        int len = end - start;
        if (len == 0) return;

        // The output buffer has the same byte length as the input; the chunks fill it first and
        // any trailing byte follows.
        ByteBuffer output = replaceOutputBuffer(len);
        // Absolute reads then use native byte order, and the input position is left unchanged.
        inputBuffer = inputBuffer.order(ByteOrder.nativeOrder());

        int shortCount = len / 2;
        // For example, 4000 bytes of 44.1 kHz stereo hold 2000 shorts, which split into chunks of
        // 1764 and 236.
        for (int offset = 0; offset < shortCount; offset += chunkFrames) {
            int count = Math.min(chunkFrames, shortCount - offset);
            applyGain(inputBuffer, start + offset * 2, count, output);
        }

        // 复制尾部残余字节
        for (int i = start + shortCount * 2; i < end; i++) {
            output.put(inputBuffer.get(i));
        }

        // Marks all of the input as consumed; flip makes the output readable from zero up to the
        // bytes written.
        inputBuffer.position(end);
        output.flip();
    }

    @Override
    protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat)
            throws AudioProcessor.UnhandledAudioFormatException {
        // Only 16-bit PCM is accepted. Returning NOT_SET leaves the processor inactive for any
        // other encoding.
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) {
            channelCount = Math.max(1, inputAudioFormat.channelCount);
            // sampleRate / 50 gives 20 ms of audio; at 48000 Hz that is 960 frames, and below 3200
            // Hz the 64-frame floor applies instead.
            int frames = inputAudioFormat.sampleRate / 50;
            chunkFrames = Math.max(64, frames) * channelCount;
            return inputAudioFormat;
        }
        return AudioProcessor.AudioFormat.NOT_SET;
    }
}
