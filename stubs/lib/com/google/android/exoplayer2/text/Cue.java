// Stand-in for ExoPlayer 2 (not on Maven Central): one subtitle cue, text or bitmap, with its placement as
// fractions of the viewport. The stand-in's text renderer decodes no subtitle samples, so it emits none.
package com.google.android.exoplayer2.text;

import android.graphics.Bitmap;

public class Cue {

    public static final float DIMEN_UNSET = -Float.MAX_VALUE;
    public static final int ANCHOR_TYPE_START = 0;
    public static final int ANCHOR_TYPE_MIDDLE = 1;
    public static final int ANCHOR_TYPE_END = 2;

    public CharSequence text;
    public Bitmap bitmap;
    public float line = DIMEN_UNSET;
    public int lineAnchor = ANCHOR_TYPE_START;
    public float position = DIMEN_UNSET;
    public int positionAnchor = ANCHOR_TYPE_START;
    public float size = DIMEN_UNSET;
    public float bitmapHeight = DIMEN_UNSET;
}
