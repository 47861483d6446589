// Stand-in for ijkplayer (not on Maven Central): what the player knows about its decoder and media.
package tv.danmaku.ijk.media.player;

public class MediaInfo {

    public String mVideoDecoder;
    public String mVideoDecoderImpl;
    public IjkMediaMeta mMeta;
}
