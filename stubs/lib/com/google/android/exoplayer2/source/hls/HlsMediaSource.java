// Stand-in for ExoPlayer 2 (not on Maven Central): an HLS stream. Reads the playlist: a master playlist
// gives the variants (video), the audio and subtitle renditions and the closed captions as tracks, and
// its first variant's media playlist the duration (the sum of #EXTINF, or unknown for a live playlist
// without #EXT-X-ENDLIST).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends BaseMediaSource {

    private static final int PLAYLIST_LIMIT = 4 * 1024 * 1024;
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory);
        }
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public SourceInfo prepareSource() throws IOException {
        String[] lines = readPlaylist(uri);
        List<Format> video = new ArrayList<>();
        List<Format> audio = new ArrayList<>();
        List<Format> text = new ArrayList<>();
        String firstVariant = null;
        String variantCodecs = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                String codecs = attribute(line, "CODECS");
                String resolution = attribute(line, "RESOLUTION");
                String frameRate = attribute(line, "FRAME-RATE");
                String bandwidth = attribute(line, "BANDWIDTH");
                String[] size = resolution == null ? null : resolution.split("x");
                video.add(new Format(null, null, mimeType(codecs, C.TRACK_TYPE_VIDEO), codecs,
                        bandwidth == null ? Format.NO_VALUE : Integer.parseInt(bandwidth),
                        size == null ? Format.NO_VALUE : Integer.parseInt(size[0]),
                        size == null ? Format.NO_VALUE : Integer.parseInt(size[1]),
                        frameRate == null ? Format.NO_VALUE : Float.parseFloat(frameRate), Format.NO_VALUE));
                if (firstVariant == null && i + 1 < lines.length) {
                    firstVariant = lines[i + 1];
                    variantCodecs = codecs;
                }
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                String type = attribute(line, "TYPE");
                String name = attribute(line, "NAME");
                String language = attribute(line, "LANGUAGE");
                // Renditions of TYPE=VIDEO are skipped here, whereas ExoPlayer's playlist parser
                // also reads them.
                if ("AUDIO".equals(type)) {
                    String channels = attribute(line, "CHANNELS");
                    audio.add(new Format(name, language, null, null, Format.NO_VALUE, Format.NO_VALUE,
                            Format.NO_VALUE, Format.NO_VALUE,
                            channels == null ? Format.NO_VALUE : Integer.parseInt(channels.split("/")[0])));
                } else if ("SUBTITLES".equals(type)) {
                    text.add(new Format(name, language, "text/vtt", null, Format.NO_VALUE, Format.NO_VALUE,
                            Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE));
                } else if ("CLOSED-CAPTIONS".equals(type)) {
                    String instream = attribute(line, "INSTREAM-ID");
                    String mimeType = instream != null && instream.startsWith("SERVICE") ? "application/cea-708" : "application/cea-608";
                    text.add(new Format(name, language, mimeType, null, Format.NO_VALUE, Format.NO_VALUE,
                            Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE));
                }
            }
        }
        // Audio renditions play the variants' audio codec.
        String audioMimeType = mimeType(variantCodecs, C.TRACK_TYPE_AUDIO);
        // Every rendition here gets the audio codec of the first variant in the playlist, whereas
        // ExoPlayer takes it from the first variant that references the rendition's GROUP-ID.
        for (int i = 0; i < audio.size(); i++) {
            Format f = audio.get(i);
            audio.set(i, new Format(f.label, f.language, audioMimeType, null, Format.NO_VALUE, Format.NO_VALUE,
                    Format.NO_VALUE, Format.NO_VALUE, f.channelCount));
        }
        if (audio.isEmpty() && codecOf(variantCodecs, C.TRACK_TYPE_AUDIO) != null) {
            audio.add(new Format(null, null, audioMimeType, null, Format.NO_VALUE, Format.NO_VALUE,
                    Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE));
        }
        if (firstVariant != null) {
            lines = readPlaylist(Uri.parse(resolve(uri, firstVariant)));
        }
        List<TrackGroup> groups = new ArrayList<>();
        if (!video.isEmpty()) groups.add(new TrackGroup(video.toArray(new Format[0])));
        if (!audio.isEmpty()) groups.add(new TrackGroup(audio.toArray(new Format[0])));
        if (!text.isEmpty()) groups.add(new TrackGroup(text.toArray(new Format[0])));
        return new SourceInfo(mediaPlaylistDurationMs(lines), new TrackGroupArray(groups.toArray(new TrackGroup[0])));
    }

    private String[] readPlaylist(Uri playlistUri) throws IOException {
        String text = new String(readStart(dataSourceFactory, playlistUri, PLAYLIST_LIMIT), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        if (!text.startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header: " + playlistUri);
        }
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].trim();
        }
        return lines;
    }

    private static long mediaPlaylistDurationMs(String[] lines) {
        double seconds = 0;
        boolean ended = false;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                seconds += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
            } else if (line.equals("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        return ended ? Math.round(seconds * 1000) : C.TIME_UNSET;
    }

    private static String attribute(String line, String name) {
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            if (m.group(1).equals(name)) {
                String value = m.group(2);
                return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    /** The codec of a track type among the RFC 6381 codecs of a variant, or null. */
    private static String codecOf(String codecs, int trackType) {
        if (codecs == null) {
            return null;
        }
        for (String codec : codecs.split(",")) {
            codec = codec.trim();
            boolean video = codec.startsWith("avc") || codec.startsWith("hvc") || codec.startsWith("hev");
            boolean audio = codec.startsWith("mp4a") || codec.startsWith("ac-3") || codec.startsWith("ec-3");
            if ((trackType == C.TRACK_TYPE_VIDEO && video) || (trackType == C.TRACK_TYPE_AUDIO && audio)) {
                return codec;
            }
        }
        return null;
    }

    private static String mimeType(String codecs, int trackType) {
        String codec = codecOf(codecs, trackType);
        if (trackType == C.TRACK_TYPE_VIDEO) {
            return codec == null ? "video/mp2t" : codec.startsWith("avc") ? "video/avc" : "video/hevc";
        }
        return codec == null ? "audio/mp2t" : codec.startsWith("mp4a") ? "audio/mp4a-latm"
                : codec.startsWith("ac-3") ? "audio/ac3" : "audio/eac3";
    }

    private static String resolve(Uri base, String reference) {
        return java.net.URI.create(base.toString()).resolve(reference).toString();
    }
}
