/*
 * Builds backgrounds in code: filled ovals and rounded rectangles, stroked paths and rounded
 * outlines, press-state selectors, and tinted drawables. The rounded helpers all feed per-corner
 * radii into RoundRectShape. createStateDrawable joins two solid rounded rectangles into a
 * selector through createStateList.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;

public final class ShapeDrawableUtil {
	private ShapeDrawableUtil(){}

	/** 创建实心圆形 **/
	public static ShapeDrawable createCircle(int color){
		// The oval fills the bounds it is given, so it is a circle only when the bounds are
		// square.
		OvalShape oval = new OvalShape();
		ShapeDrawable bg = new ShapeDrawable(oval);
		bg.getPaint().setColor(color);
		bg.getPaint().setStyle(Paint.Style.FILL);
		return bg;
	}

	public static ShapeDrawable createPathStroke(Path path, int color, int width, int height){
		// PathShape maps the path from a width×height space onto the drawable's bounds, so width
		// and height are in the path's own units. The stroke width comes from
		// ResourceUtil.getCachedAltSize(4), not from a parameter.
		PathShape pathShape = new PathShape(path, width, height);
		ShapeDrawable drawable = new ShapeDrawable(pathShape);
		Paint paint = drawable.getPaint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(ResourceUtil.getCachedAltSize(4));
		return drawable;
	}

	/**
	 * 圆角矩形
	 *
	 * @param color
	 *            颜色
	 */
	public static ShapeDrawable createRoundRect(int color, float leftTop, float rightTop, float rightBottom, float leftBottom) {
		// RoundRectShape takes x,y radius pairs clockwise from the top-left, so each corner value
		// appears twice: (8,0,0,8) rounds only the left corners.
		float[] roundrr = new float[] { leftTop, leftTop, rightTop, rightTop, rightBottom, rightBottom, leftBottom,
				leftBottom };
		// Null inset and inner radii give a plain shape with no inner hole.
		RoundRectShape roundRectShape = new RoundRectShape(roundrr, null, null);
		ShapeDrawable roundRectDrawable = new ShapeDrawable(roundRectShape);
		roundRectDrawable.getPaint().setColor(color);
		roundRectDrawable.getPaint().setStyle(Paint.Style.FILL);
		return roundRectDrawable;
	}

	public static ShapeDrawable createSolidRoundRect(int color, int radiusInPixel){
		return createRoundRect(color, radiusInPixel, radiusInPixel, radiusInPixel, radiusInPixel);
	}

	/**
	 * 描边
	 *
	 * @param strokeColor
	 *            描边颜色
	 * @param strokeWidth
	 *            描边粗细
	 * @param radius 圆角半径(px)
	 */
	public static ShapeDrawable createStrokeRoundRect(int strokeColor, float strokeWidth, int radius) {
		return createStrokeRoundRectCorners(strokeColor, strokeWidth, radius, radius, radius, radius);
	}

	public static ShapeDrawable createStrokeRoundRectCorners(int strokeColor, float strokeWidth, int leftTop, int rightTop, int rightBottom, int leftBottom) {
		float[] roundrr = new float[] { leftTop, leftTop, rightTop, rightTop, rightBottom, rightBottom, leftBottom, leftBottom };
		RoundRectShape roundRectShape = new RoundRectShape(roundrr, null, null);
		ShapeDrawable drawable = new ShapeDrawable(roundRectShape);
		drawable.getPaint().setColor(strokeColor);
		// The stroke is centred on the outline, so half of strokeWidth lies outside the
		// rectangle's edge.
		drawable.getPaint().setStyle(Paint.Style.STROKE);
		drawable.getPaint().setAntiAlias(true);
		drawable.getPaint().setStrokeWidth(strokeWidth);
		return drawable;
	}

	public static StateListDrawable createStateDrawable(int normalColor, int pressedColor, int radiusInPixel){
		Drawable normal = createSolidRoundRect(normalColor, radiusInPixel);
		Drawable pressed = createSolidRoundRect(pressedColor, radiusInPixel);
		return createStateList(normal, pressed);
	}

	public static StateListDrawable createStateList(Drawable normal, Drawable pressed){
		StateListDrawable stateList = new StateListDrawable();
		// StateListDrawable uses the first matching entry, so pressed-and-enabled must come before
		// the empty catch-all. A pressed but disabled view shows normal.
		stateList.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
		stateList.addState(new int[]{}, normal);
		return stateList;
	}

	public static Drawable tintDrawable(Context c, Drawable d, int color, PorterDuff.Mode mode){
		// mutate gives d its own state, so the colour filter does not spread to other drawables
		// that share its constant state.
		d = d.mutate();
		d.setColorFilter(color, mode);
		if(android.os.Build.VERSION.SDK_INT >= 21) {
			return d;
		}
		// Below API 21 the filtered drawable is drawn into an ARGB_4444 bitmap at its intrinsic
		// size, which must be positive for createBitmap. The Context is used only on this path.
		Bitmap bmp = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
		// 低版本把着色后的图画进位图
		Canvas canvas = new Canvas(bmp);
		d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
		d.draw(canvas);
		Drawable newDrawable = new BitmapDrawable(c.getResources(), bmp);
		return newDrawable;
	}
}
