/*
 * Draws subtitle cues received through onCues over a video area. onCues copies the cues and
 * invalidates. onDraw derives its bounds from an anchor view sharing its parent, or from its own
 * size. It then draws each bitmap cue, trimmed to its visible pixels, and joins all text cues into
 * one block drawn last. Size, vertical offset and outline-or-box style are read from
 * SubtitleConfig on every draw.
 */
package com.zenvaria.xplayer.subtitle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class SubtitleView2 extends View implements CueListener {

    /**
     * Shared result for a bitmap with no visible pixels; drawBitmapCue skips any empty rectangle.
     */
    private static final android.graphics.Rect EMPTY_RECT = new android.graphics.Rect();

    private final List<Cue> cues = new ArrayList<>();
    private final Paint bitmapPaint;
    private final TextPaint textFillPaint;
    private final TextPaint textStrokePaint;
    /**
     * Recomputed at each draw in this view's own coordinates; its size is what all cue positions
     * are scaled by.
     */
    private final android.graphics.Rect textBounds = new android.graphics.Rect();
    private final RectF cueRect = new RectF();
    private final Paint shadowPaint;
    /**
     * Weak keys let bitmaps from old cues be collected without clearing the cache by hand.
     */
    private final WeakHashMap<Bitmap, android.graphics.Rect> bitmapBoundsCache = new WeakHashMap<>();

    private View anchor;

    /**
     * Set when any text cue arrives and cleared only by reset, not by clear or an empty cue list.
     */
    private boolean hasText;


    public SubtitleView2(Context context) {
        super(context);
        setWillNotDraw(false);
        setFocusable(false);
        setClickable(false);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textFillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textFillPaint.setColor(Color.WHITE);
        textStrokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textStrokePaint.setColor(Color.BLACK);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0x99000000);
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
        invalidate();
    }


    private void updateAnchorBounds() {
        // The same-parent check puts both views' left and top in one coordinate space, so
        // subtracting this view's position gives the anchor in local coordinates. Example: an
        // anchor at (0, 200) sized 1080x608 over this view at (0, 0) gives bounds (0, 200, 1080,
        // 808). A missing or zero-sized anchor falls back to the full view.
        if (anchor != null && anchor.getParent() == getParent() && anchor.getWidth() > 0 && anchor.getHeight() > 0) {
            int left = anchor.getLeft() - getLeft();
            int top = anchor.getTop() - getTop();
            textBounds.set(left, top, left + anchor.getWidth(), top + anchor.getHeight());
        } else {
            textBounds.set(0, 0, getWidth(), getHeight());
        }
    }

    private android.graphics.Rect getBitmapBounds(Bitmap bitmap) {
        android.graphics.Rect cached = bitmapBoundsCache.get(bitmap);
        if (cached != null) {
            return cached;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Scans row by row for pixels with alpha above 16 and keeps the smallest box holding them
        // all, with exclusive right and bottom. Example: a 100x40 bitmap visible in columns 10 to
        // 89 and rows 5 to 34 gives (10, 5, 90, 35).
        int[] line = new int[width];
        int minX = width;
        int maxX = -1;
        int minY = -1;
        int maxY = -1;
        for (int y = 0; y < height; y++) {
            try {
                bitmap.getPixels(line, 0, width, 0, y, width, 1);
            } catch (Throwable ignored) {
                android.graphics.Rect fallback = new android.graphics.Rect(0, 0, width, height);
                bitmapBoundsCache.put(bitmap, fallback);
                return fallback;
            }
            int left = -1;
            int right = -1;
            for (int x = 0; x < width; x++) {
                int alpha = line[x] >>> 24;
                if (alpha > 16) {
                    if (left < 0) {
                        left = x;
                    }
                    right = x;
                }
            }
            if (left >= 0) {
                if (minY < 0) {
                    minY = y;
                }
                minX = Math.min(minX, left);
                maxX = Math.max(maxX, right);
                maxY = y;
            }
        }
        android.graphics.Rect result = minY < 0 ? EMPTY_RECT : new android.graphics.Rect(minX, minY, maxX + 1, maxY + 1);
        bitmapBoundsCache.put(bitmap, result);
        return result;
    }

    private void drawBitmapCue(Canvas canvas, Cue cue, int width, int height) {
        Bitmap bitmap = cue.bitmap;
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }

        // Box width is cue.size as a fraction of the bounds width, or else half of it. Box height
        // is bitmapHeight as a fraction, or else follows the bitmap's shape. Example: width 1000
        // and a 720x120 bitmap with both unset give 500 by 83.3, at left 250 before any anchor
        // shift.
        float boxWidth = cue.size == Cue.DIMEN_UNSET ? 0.5f * width : cue.size * width;
        float boxHeight = cue.bitmapHeight == Cue.DIMEN_UNSET ? boxWidth * bitmap.getHeight() / bitmap.getWidth() : cue.bitmapHeight * height;
        float left = cue.position == Cue.DIMEN_UNSET ? (width - boxWidth) / 2f : cue.position * width;
        if (cue.positionAnchor == Cue.ANCHOR_TYPE_MIDDLE) {
            left -= boxWidth / 2f;
        } else if (cue.positionAnchor == Cue.ANCHOR_TYPE_END) {
            left -= boxWidth;
        }

        float top;
        if (cue.line != Cue.DIMEN_UNSET) {
            top = cue.line * height;
        } else {
            // Without a line, the box sits 6% of the height above the bottom: a height of 600 puts
            // its top at 600 - 83.3 - 36 = 480.7.
            float bottomOffset = 0.06f;
            top = height - boxHeight - height * bottomOffset;
        }

        if (cue.lineAnchor == Cue.ANCHOR_TYPE_MIDDLE) {
            top -= boxHeight / 2f;
        } else if (cue.lineAnchor == Cue.ANCHOR_TYPE_END) {
            top -= boxHeight;
        }

        android.graphics.Rect source = getBitmapBounds(bitmap);
        if (source.isEmpty()) {
            return;
        }

        float scaleX = boxWidth / bitmap.getWidth();
        float scaleY = boxHeight / bitmap.getHeight();
        // The visible part is mapped with the box's own scale, so trimmed margins take no space
        // while the subtitle stays where the full bitmap would have put it.
        float targetLeft = left + source.left * scaleX;
        float targetTop = top + source.top * scaleY;
        float targetWidth = source.width() * scaleX;
        float targetHeight = source.height() * scaleY;
        float scale = SubtitleConfig.getScale();
        // Scaling keeps the horizontal center and bottom edge fixed, so larger subtitles grow
        // upward.
        if (scale != 1.0f) {
            float centerX = targetLeft + targetWidth / 2f;
            float bottom = targetTop + targetHeight;
            targetWidth *= scale;
            targetHeight *= scale;
            targetLeft = centerX - targetWidth / 2f;
            targetTop = bottom - targetHeight;
        }
        float offset = SubtitleConfig.getOffset();
        // The offset lifts the box by a fraction of the height. Both clamps keep the box inside
        // the bounds, pinning it to 0 when it is wider or taller than they are.
        targetLeft = Math.max(0f, Math.min(targetLeft, width - targetWidth));
        targetTop = Math.max(0f, Math.min(targetTop - offset * height, height - targetHeight));

        cueRect.set(textBounds.left + targetLeft, textBounds.top + targetTop, textBounds.left + targetLeft + targetWidth, textBounds.top + targetTop + targetHeight);

        if (SubtitleConfig.isForced()) {
            float shadowPadding = 0.008f * height;
            RectF shadow = new RectF(
                    cueRect.left - shadowPadding,
                    cueRect.top - shadowPadding,
                    cueRect.right + shadowPadding,
                    cueRect.bottom + shadowPadding);
            canvas.drawRoundRect(shadow, shadowPadding * 2, shadowPadding * 2, shadowPaint);
        }

        canvas.drawBitmap(bitmap, source, cueRect, bitmapPaint);
    }

    private void drawTextCue(Canvas canvas, String text, int width, int height) {
        // Text size is 5.5% of the bounds height times the scale, at least 12 px; a height of 600
        // at scale 1 gives 33 px and an outline 4.62 px wide.
        float base = Math.max(12f, height * 0.055f * SubtitleConfig.getScale());
        textFillPaint.setTextSize(base);
        textStrokePaint.setTextSize(base);
        textStrokePaint.setStrokeWidth(base * 0.14f);

        int maxWidth = (int) (width * 0.86f);

        // Both layouts use the same text and width, so their line breaks match and the stroked
        // copy drawn first sits exactly under the fill.
        StaticLayout outlineLayout = new StaticLayout(
                text, textStrokePaint, maxWidth,
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);

        StaticLayout layout = new StaticLayout(
                text, textFillPaint, maxWidth,
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);


        // This is the top of the text block: its bottom sits 7% plus the offset fraction above the
        // bounds bottom. Example: height 600, offset 0 and a layout 80 high put the top at 478
        // from the bounds top.
        float baseline = textBounds.top + height - height * (0.07f + SubtitleConfig.getOffset()) - layout.getHeight();
        float originX = textBounds.left + (width - maxWidth) / 2f;

        if (SubtitleConfig.isForced()) {
            // The box hugs the widest line rather than the full layout width, centered like the
            // lines themselves.
            float maxWidthLine = 0f;
            for (int i = 0; i < layout.getLineCount(); i++) {
                maxWidthLine = Math.max(maxWidthLine, layout.getLineWidth(i));
            }
            float paddingHorizontal = base * 0.4f;
            float paddingVertical = base * 0.15f;
            float centerX = originX + maxWidth / 2f;
            RectF bg = new RectF(
                    centerX - maxWidthLine / 2f - paddingHorizontal,
                    baseline - paddingVertical,
                    centerX + maxWidthLine / 2f + paddingHorizontal,
                    baseline + layout.getHeight() + paddingVertical);
            canvas.drawRoundRect(bg, paddingVertical * 2f, paddingVertical * 2f, shadowPaint);
        }

        canvas.save();
        canvas.translate(originX, baseline);
        // When the box is drawn behind the text, the outline is left out.
        if (!SubtitleConfig.isForced()) {
            outlineLayout.draw(canvas);
        }
        layout.draw(canvas);
        canvas.restore();
    }

    public void clear() {
        // Empties the cue list but leaves the text flag set.
        onCues(null);
    }


    @Override
    public void onCues(List<Cue> cues) {

        // Copying lets the caller reuse its own list; null just clears.
        this.cues.clear();
        if (cues != null) {
            this.cues.addAll(cues);
            // 有 text 则置位
            for (Cue cue : cues) {
                if (cue != null && cue.bitmap == null && !TextUtils.isEmpty(cue.text)) {
                    hasText = true;
                }
            }
        }
        invalidate();
    }

    public boolean hasTextCues() {
        return hasText;
    }

    public void reset() {
        hasText = false;
        clear();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cues.isEmpty()) {
            return;
        }
        updateAnchorBounds();
        int width = textBounds.width();
        int height = textBounds.height();
        if (width <= 0 || height <= 0) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // Bitmap cues draw immediately in list order, while text is gathered and drawn once after
        // the loop, so text always lands above every bitmap cue.
        for (Cue cue : cues) {
            if (cue == null) {
                continue;
            }
            if (cue.bitmap != null) {
                drawBitmapCue(canvas, cue, width, height);
                continue;
            }
            if (!TextUtils.isEmpty(cue.text)) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(cue.text);
            }
        }
        if (text.length() > 0) {
            drawTextCue(canvas, text.toString(), width, height);
        }
    }
}
