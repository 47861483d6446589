// Stand-in for ijkplayer (not on Maven Central): a track, with its type (the ITrackInfo constants have the
// values of android.media.MediaPlayer.TrackInfo's) and ISO-639 language.
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo implements ITrackInfo {

    private final int trackType;
    private final String language;

    public IjkTrackInfo(int trackType, String language) {
        this.trackType = trackType;
        this.language = language;
    }

    @Override
    public int getTrackType() {
        return trackType;
    }

    @Override
    public String getLanguage() {
        return language;
    }
}
