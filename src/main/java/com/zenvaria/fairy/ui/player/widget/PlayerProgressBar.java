/*
 * Draws a seek bar made of a track, a buffered segment, a played segment and a round thumb, and
 * turns touch drags into SeekListener calls. updateProgress clamps duration, position and buffered
 * position and redraws only when one of them changed. While a drag is in progress it leaves
 * position alone, so playback updates don't pull the thumb away from the finger. onDraw and
 * positionFromX compute the same x range (padding, then thumb radius, then a 4-unit slop on each
 * side), so touches map back onto exactly what is drawn. The selected or dragging state enlarges
 * the track and thumb and adds a white halo.
 */
package com.zenvaria.fairy.ui.player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.util.ScreenScaler;
import com.zenvaria.support.gonzalez.view.GonView;

public class PlayerProgressBar extends GonView {
    private static final int TRACK_COLOR = 0x4DFFFFFF;
    private static final int BUFFER_COLOR = 0x80FFFFFF;
    private static final int DRAG_THUMB_COLOR = Color.WHITE;
    private static final int PROGRESS_COLOR = ImageViewUtils.colorAccent;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();

    /**
     * Same unit as the positions passed to SeekListener (milliseconds); updateProgress keeps
     * position and bufferedPosition within [0, duration].
     */
    private long duration;
    private long position;
    private long bufferedPosition;

    private boolean selected;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; while it is true,
     * updateProgress does not overwrite position.
     */
    private boolean dragging;

    private SeekListener seekListener;

    public PlayerProgressBar(Context context) {
        super(context);
    }

    public PlayerProgressBar(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PlayerProgressBar(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

    /**
     * Negative values become 0 and values above max become max; with max 0 every value becomes 0.
     */
    private static long clampPosition(long value, long max) {
        if (value < 0) {
            return 0;
        } else if (value > max) {
            return max;
        }
        return value;
    }

    private static float dimension(int base) {
        return ScreenScaler.scaleHeight(base);
    }

    /**
     * The thumb grows from 11 to 14 scaled units while the bar is selected or being dragged.
     */
    private float thumbRadius() {
        return dimension((selected || dragging) ? 14 : 11);
    }

    /**
     * Maps x linearly between startX and endX and clamps the result to [0, duration]. Example:
     * startX 20, endX 220, x 120 gives fraction 0.5, which is 30000 of a 60000 duration. It
     * returns 0 when the track has no width or the duration is unknown.
     */
    private long positionFromX(float x) {
        float slopPx = dimension(4);
        float radius = thumbRadius();
        float startX = getPaddingLeft() + radius + slopPx;
        float endX = getWidth() - getPaddingRight() - radius - slopPx;
        if (endX <= startX || duration <= 0) {
            return 0;
        }
        float fraction = (x - startX) / (endX - startX);
        if (fraction < 0) {
            fraction = 0;
        } else if (fraction > 1) {
            fraction = 1;
        }
        return (long) (duration * fraction);
    }

    public boolean isDragging() {
        return dragging;
    }

    public void updateProgress(long newDuration, long newPosition, long newBuffered) {
        newDuration = Math.max(0, newDuration);
        newPosition = clampPosition(newPosition, newDuration);
        newBuffered = clampPosition(newBuffered, newDuration);
        // Returning early when nothing changed avoids a redraw on every identical progress tick.
        if (newDuration == duration && newPosition == position
                && newBuffered == bufferedPosition) {
            return;
        }
        duration = newDuration;
        if (!dragging) {
            position = newPosition;
        }
        bufferedPosition = newBuffered;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        float slopPx = dimension(4);
        float radius = thumbRadius();
        float startX = getPaddingLeft() + radius + slopPx;
        float endX = width - getPaddingRight() - radius - slopPx;
        // A view too narrow for the thumb and its slop draws nothing.
        if (endX <= startX) {
            return;
        }
        float midY = height / 2f;
        // Track thickness is 8 or 6 scaled units; half of it is used both for the vertical extent
        // and for the corner radius.
        float lineHalf = dimension((selected || dragging) ? 8 : 6) / 2f;
        float top = midY - lineHalf;
        float bottom = midY + lineHalf;

        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(TRACK_COLOR);
        trackRect.set(startX, top, endX, bottom);
        canvas.drawRoundRect(trackRect, lineHalf, lineHalf, trackPaint);

        float trackWidth = endX - startX;
        // Drawn over the track; because bufferedPosition is clamped to duration it never passes
        // endX. Example: a 200 px track with 30000 of 60000 buffered fills 100 px.
        if (duration > 0 && bufferedPosition > 0) {
            trackPaint.setColor(BUFFER_COLOR);
            trackRect.set(startX, top,
                    startX + trackWidth * bufferedPosition / duration, bottom);
            canvas.drawRoundRect(trackRect, lineHalf, lineHalf, trackPaint);
        }

        // With no duration the thumb stays at the start of the track and no played segment is
        // drawn.
        float playEnd = startX;
        if (duration > 0) {
            playEnd = startX + trackWidth * position / duration;
        }
        if (playEnd > startX) {
            trackPaint.setColor(PROGRESS_COLOR);
            trackRect.set(startX, top, playEnd, bottom);
            canvas.drawRoundRect(trackRect, lineHalf, lineHalf, trackPaint);
        }

        // The halo is drawn before the thumb so the thumb circle sits on top of it.
        if (selected || dragging) {
            trackPaint.setColor(DRAG_THUMB_COLOR);
            canvas.drawCircle(playEnd, midY, radius + slopPx, trackPaint);
        }
        trackPaint.setColor(PROGRESS_COLOR);
        canvas.drawCircle(playEnd, midY, radius, trackPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when the bar is disabled or has no duration lets other views handle the
        // touch.
        if (!isEnabled() || duration <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    // Stops the parent from taking over the gesture partway through a drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // A press seeks at once, without waiting for movement.
                position = positionFromX(event.getX());
                invalidate();
                if (seekListener != null) {
                    seekListener.onSeek(position);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    position = positionFromX(event.getX());
                    invalidate();
                    if (seekListener != null) {
                        seekListener.onSeek(position);
                    }
                }
                return true;
            // The release point becomes the final position and is reported through onSeekEnd
            // rather than onSeek.
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    position = positionFromX(event.getX());
                    invalidate();
                    if (seekListener != null) {
                        seekListener.onSeekEnd(position);
                    }
                }
                return true;
            // Cancel leaves position at the last dragged value; the next updateProgress replaces
            // it now that dragging is false.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    invalidate();
                    if (seekListener != null) {
                        seekListener.onSeekCancel();
                    }
                }
                return true;
            default:
                // All other actions are consumed so the gesture stays with this view.
                return true;
        }
    }

    public void setOnSeekListener(SeekListener listener) {
        this.seekListener = listener;
    }

    public void setSelectedState(boolean isSelected) {
        if (selected != isSelected) {
            selected = isSelected;
            invalidate();
        }
    }

    /**
     * onSeek fires on press and move, onSeekEnd on release, and onSeekCancel on a cancelled drag.
     */
    public interface SeekListener {
        void onSeek(long positionMs);

        void onSeekEnd(long positionMs);

        void onSeekCancel();
    }
}
