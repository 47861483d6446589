// Stand-in for ijkplayer (not on Maven Central): stream metadata as ffmpeg reports it. The stand-in's
// decoder (the platform MediaPlayer) gives no such metadata, so MediaInfo.mMeta stays null.
package tv.danmaku.ijk.media.player;

public class IjkMediaMeta {

    public String mFormat;
    public long mBitrate;
    public IjkStreamMeta mVideoStream;
    public IjkStreamMeta mAudioStream;

    public static class IjkStreamMeta {
        public String mCodecName;
        public String mCodecProfile;
        public long mBitrate;
        public int mWidth;
        public int mHeight;
        public int mFpsNum;
        public int mFpsDen;
        public int mTbrNum;
        public int mTbrDen;
    }
}
