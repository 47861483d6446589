// Stand-in for ExoPlayer 2 (not on Maven Central): reads MP4 headers (moov: mvhd duration; per trak the
// handler, sample entry, language and display size). MPEG-TS carries no header with a duration, so it is
// played as a stream of unknown length. Data that is neither (no ftyp/moov box first, no TS sync bytes) fails.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class DefaultExtractorsFactory implements ExtractorsFactory {

    private int tsFlags;

    /** Flags for the MPEG-TS extractor (1 = allow non-IDR keyframes). */
    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        // This stub stores the flags but never reads them, whereas ExoPlayer passes them to the
        // payload reader factory of each MPEG-TS extractor it creates.
        this.tsFlags = flags;
        return this;
    }

    @Override
    public MediaSource.SourceInfo probe(byte[] data, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
        int[] first = nextBox(buffer, 0, length);
        // Only MP4 and MPEG-TS are recognised here, while ExoPlayer's DefaultExtractorsFactory
        // also supplies extractors for formats such as Matroska, MP3, FLAC, Ogg and WAV.
        if ((first == null || first[0] != fourCc("ftyp") && first[0] != fourCc("moov")) && !isTs(data, length)) {
            throw new IOException("Unrecognized input format: neither MP4 nor MPEG-TS");
        }
        long durationMs = C.TIME_UNSET;
        List<TrackGroup> groups = new ArrayList<>();
        for (int[] box = nextBox(buffer, 0, length); box != null; box = nextBox(buffer, box[1] + box[2], length)) {
            if (box[0] != fourCc("moov")) {
                continue;
            }
            int end = box[1] + box[2];
            for (int[] child = nextBox(buffer, box[1] + 8, end); child != null; child = nextBox(buffer, child[1] + child[2], end)) {
                if (child[0] == fourCc("mvhd")) {
                    durationMs = readMvhdDurationMs(buffer, child[1] + 8);
                } else if (child[0] == fourCc("trak")) {
                    Format format = readTrak(buffer, child[1] + 8, child[1] + child[2]);
                    if (format != null) {
                        groups.add(new TrackGroup(format));
                    }
                }
            }
        }
        return new MediaSource.SourceInfo(durationMs, new TrackGroupArray(groups.toArray(new TrackGroup[0])));
    }

    /** MPEG-TS: 188-byte packets, each starting with the sync byte 0x47 (the first five are checked). */
    private static boolean isTs(byte[] data, int length) {
        for (int i = 0; i < Math.min(length, 5 * 188); i += 188) {
            if (data[i] != 0x47) {
                return false;
            }
        }
        return length >= 188;
    }

    /** {type, offset, size} of the box at offset, or null when no whole box starts there. */
    private static int[] nextBox(ByteBuffer buffer, int offset, int end) {
        if (offset + 8 > end) {
            return null;
        }
        long size = buffer.getInt(offset) & 0xFFFFFFFFL;
        int type = buffer.getInt(offset + 4);
        if (size == 0) {
            size = end - offset;
        } else if (size == 1 && offset + 16 <= end) {
            size = buffer.getLong(offset + 8);
        }
        if (size < 8 || offset + size > end) {
            return null;
        }
        return new int[]{type, offset, (int) size};
    }

    private static long readMvhdDurationMs(ByteBuffer buffer, int offset) {
        int version = buffer.get(offset) & 0xFF;
        long timescale = version == 1 ? buffer.getInt(offset + 20) & 0xFFFFFFFFL : buffer.getInt(offset + 12) & 0xFFFFFFFFL;
        long duration = version == 1 ? buffer.getLong(offset + 24) : buffer.getInt(offset + 16) & 0xFFFFFFFFL;
        return timescale == 0 ? C.TIME_UNSET : duration * 1000 / timescale;
    }

    private static Format readTrak(ByteBuffer buffer, int offset, int end) {
        int width = Format.NO_VALUE;
        int height = Format.NO_VALUE;
        int handler = 0;
        String language = null;
        String codec = null;
        List<int[]> pending = new ArrayList<>();
        pending.add(new int[]{offset, end});
        while (!pending.isEmpty()) {
            int[] range = pending.remove(0);
            for (int[] box = nextBox(buffer, range[0], range[1]); box != null; box = nextBox(buffer, box[1] + box[2], range[1])) {
                int type = box[0];
                int body = box[1] + 8;
                int boxEnd = box[1] + box[2];
                if (type == fourCc("mdia") || type == fourCc("minf") || type == fourCc("stbl")) {
                    pending.add(new int[]{body, boxEnd});
                } else if (type == fourCc("tkhd") && boxEnd - body >= 8) {
                    // The display size is the last 8 bytes, 16.16 fixed point.
                    width = buffer.getInt(boxEnd - 8) >>> 16;
                    height = buffer.getInt(boxEnd - 4) >>> 16;
                } else if (type == fourCc("hdlr") && boxEnd - body >= 12) {
                    handler = buffer.getInt(body + 8);
                } else if (type == fourCc("mdhd")) {
                    int version = buffer.get(body) & 0xFF;
                    int packed = buffer.getShort(body + (version == 1 ? 32 : 20)) & 0x7FFF;
                    language = new String(new char[]{(char) ((packed >> 10) + 0x60),
                            (char) (((packed >> 5) & 0x1F) + 0x60), (char) ((packed & 0x1F) + 0x60)});
                } else if (type == fourCc("stsd") && boxEnd - body >= 16) {
                    codec = fourCcString(buffer.getInt(body + 12));
                }
            }
        }
        String mimeType;
        if (handler == fourCc("vide")) {
            mimeType = "avc1".equals(codec) || "avc3".equals(codec) ? "video/avc"
                    : "hvc1".equals(codec) || "hev1".equals(codec) ? "video/hevc" : "video/" + codec;
        } else if (handler == fourCc("soun")) {
            mimeType = "mp4a".equals(codec) ? "audio/mp4a-latm"
                    : "ac-3".equals(codec) ? "audio/ac3" : "ec-3".equals(codec) ? "audio/eac3" : "audio/" + codec;
        } else if (handler == fourCc("text") || handler == fourCc("sbtl") || handler == fourCc("subt")) {
            mimeType = "tx3g".equals(codec) ? "application/x-quicktime-tx3g" : "text/" + codec;
        } else {
            return null;
        }
        if (handler != fourCc("vide")) {
            width = Format.NO_VALUE;
            height = Format.NO_VALUE;
        }
        return new Format(null, "und".equals(language) ? null : language, mimeType, codec, Format.NO_VALUE,
                width, height, Format.NO_VALUE, Format.NO_VALUE);
    }

    private static int fourCc(String s) {
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }

    private static String fourCcString(int value) {
        return new String(new char[]{(char) (value >>> 24), (char) ((value >> 16) & 0xFF),
                (char) ((value >> 8) & 0xFF), (char) (value & 0xFF)});
    }
}
