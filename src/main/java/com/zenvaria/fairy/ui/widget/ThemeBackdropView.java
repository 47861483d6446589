/*
 * Custom view that paints a decorative backdrop in a fixed 1920x1080 design space, scaled to the
 * view's real size on each draw. classify maps free text to one of five style constants, and
 * setTheme stores the style, accent colour and schedule flag, then triggers a redraw. onDraw lays
 * down a base colour and an accent glow, then the style's shapes, then either schedule ticks or a
 * faint style label. Every drawing helper shares one Paint, one RectF and one Path. Each helper
 * therefore sets the shader, colour or stroke it needs and resets the shader or style afterwards.
 */
package com.zenvaria.fairy.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ThemeBackdropView extends View {

    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_NEWS = 1;
    public static final int STYLE_SPORTS = 2;
    public static final int STYLE_MOVIES = 3;
    public static final int STYLE_KIDS = 4;

    /**
     * One of the STYLE_ constants; values outside them draw only the common background.
     */
    private int style = STYLE_DEFAULT;
    private int accentColor = 0xFF1E6FB8;
    private boolean showSchedule;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();

    /**
     * Design-to-view scale factors, recomputed at the start of each onDraw; the scaleX/scaleY
     * helpers read them, so they are only valid during drawing.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;

    public ThemeBackdropView(Context context) {
        super(context);
    }

    public ThemeBackdropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 从候选字符串中按关键字归类 5 种主题
     */
    public static int classify(String... texts) {
        // Null entries are skipped and the rest are joined with spaces, so keywords can match
        // across any of the given strings.
        StringBuilder sb = new StringBuilder();
        for (String t : texts) {
            if (t == null) continue;
            sb.append(t).append(' ');
        }
        // Lowercasing lets the English keywords match any capitalisation.
        String s = sb.toString().toLowerCase();
        // The groups are checked in a fixed order, kids, sports, movies, news, and the first hit
        // wins. For example, "Sports Movie" becomes "sports movie ", which matches "sport" and
        // returns STYLE_SPORTS. Text with no match, or no arguments at all, returns STYLE_DEFAULT.
        if (containsAny(s, "少儿", "少兒", "儿童", "兒童", "动画", "動畫",
                "卡通", "动漫", "動漫", "kid", "cartoon", "anime")) {
            return STYLE_KIDS;
        }
        if (containsAny(s, "体育", "體育", "足球", "篮球", "籃球", "赛事",
                "賽事", "sport", "nba", "espn")) {
            return STYLE_SPORTS;
        }
        if (containsAny(s, "电影", "電影", "影视", "影視", "影院", "剧场",
                "劇場", "电视剧", "電視劇", "movie", "film", "cinema", "hbo")) {
            return STYLE_MOVIES;
        }
        if (containsAny(s, "新闻", "新聞", "资讯", "資訊", "财经", "財經", "news")) {
            return STYLE_NEWS;
        }
        return STYLE_DEFAULT;
    }

    /**
     * Plain substring test; the first matching needle ends the scan.
     */
    private static boolean containsAny(String haystack, String... needles) {
        for (String n : needles) {
            if (haystack.contains(n)) return true;
        }
        return false;
    }

    public int getAccent() {
        return accentColor;
    }

    /**
     * Skips invalidate when all three values are unchanged, so callers can re-apply the same theme
     * cheaply.
     */
    public void setTheme(int style, int accent, boolean showSchedule) {
        if (this.style == style && this.accentColor == accent
                && this.showSchedule == showSchedule) {
            return;
        }
        this.style = style;
        this.accentColor = accent;
        this.showSchedule = showSchedule;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn before the view has been laid out with a real size.
        if (w <= 0 || h <= 0) return;

        // 以 1920x1080 为设计坐标
        float iw = 1920f;
        float ih = 1080f;
        // For example, a 1280x720 view gives about 0.667 on both axes; a view with a different
        // aspect ratio stretches shapes unevenly.
        scaleX = w / iw;
        scaleY = h / ih;

        // 底色
        canvas.drawColor(SkinManager.remapColor(0xFF0A0C12));

        // 通用：一块主题色的渐变光晕，定下每个样式的主色调
        fillPaint.setStyle(Paint.Style.FILL);
        // Glow centred at design point (1500, 380) that fades from 45% accent to fully transparent
        // at radius 1150, scaled on the X axis.
        fillPaint.setShader(new RadialGradient(
                scaleX(1500f), scaleY(380f), scaleX(1150f),
                new int[]{
                        withAlpha(accentColor, 0.45f),
                        withAlpha(accentColor, 0.18f),
                        withAlpha(accentColor, 0f)
                },
                new float[]{0f, 0.45f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawRect(0, 0, w, h, fillPaint);
        // The shader must be cleared, or later plain-colour fills on the shared paint would still
        // paint this gradient.
        fillPaint.setShader(null);

        switch (style) {
            case STYLE_NEWS:
                drawNewsStyle(canvas);
                break;
            case STYLE_SPORTS:
                drawSportsStyle(canvas);
                break;
            case STYLE_MOVIES:
                drawMoviesStyle(canvas);
                break;
            case STYLE_KIDS:
                drawKidsStyle(canvas);
                break;
            default:
                break;
        }

        // 节目单模式画时间刻度
        if (showSchedule) {
            drawTimeTicks(canvas);
        }

        // 非节目单模式画一行很淡的样式名
        String label = showSchedule ? null : styleLabel();
        if (label != null) {
            textPaint.setColor(0x8CFFFFFF);
            textPaint.setTextSize(scaleY(26f));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
            canvas.drawText(label, scaleX(1500f), scaleY(640f), textPaint);
        }
    }

    private String styleLabel() {
        switch (style) {
            case STYLE_NEWS:
                return "N E W S";
            case STYLE_SPORTS:
                return "S P O R T S";
            case STYLE_MOVIES:
                return "M O V I E S";
            case STYLE_KIDS:
                return "K I D S";
            default:
                return null;
        }
    }

    // ================= 各样式绘制 =================

    /**
     * 资讯：三道光束 + 卡片
     */
    private void drawNewsStyle(Canvas c) {
        // Each call draws a trapezoid from a narrow top (y -40, above the view) to a wide bottom
        // (y 900), fading downward; two use the accent colour and the middle one uses white.
        drawBeam(c, 1150f, 60f, 1330f, 260f, -40f, 900f, accentColor, 0.55f);
        drawBeam(c, 1500f, 80f, 1520f, 320f, -40f, 900f, 0xFFFFFFFF, 0.22f);
        drawBeam(c, 1800f, 60f, 1640f, 240f, -40f, 900f, accentColor, 0.50f);

        drawGlow(c, 1460f, 730f, 420f, accentColor, 0.35f);

        // 4 个卡片
        drawRoundRect(c, 1040f, 120f, 150f, 96f, 8f, withAlpha(accentColor, 0.28f));
        drawRoundRect(c, 1040f, 230f, 150f, 96f, 8f, 0x14FFFFFF);
        drawRoundRect(c, 1730f, 640f, 150f, 96f, 8f, withAlpha(accentColor, 0.24f));
        drawRoundRect(c, 1730f, 530f, 150f, 96f, 8f, 0x12FFFFFF);
    }

    /**
     * 体育：场地线 + 射灯 + 光柱
     */
    private void drawSportsStyle(Canvas c) {
        // 场地线
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(scaleY(3f));
        fillPaint.setColor(withAlpha(accentColor, 0.50f));
        rect.set(scaleX(1080f), scaleY(700f), scaleX(1980f), scaleY(900f));
        c.drawOval(rect, fillPaint);
        fillPaint.setColor(withAlpha(accentColor, 0.38f));
        rect.set(scaleX(1330f), scaleY(745f), scaleX(1730f), scaleY(855f));
        c.drawOval(rect, fillPaint);
        c.drawLine(scaleX(1530f), scaleY(700f), scaleX(1530f), scaleY(900f), fillPaint);
        fillPaint.setStyle(Paint.Style.FILL);

        // 三盏射灯
        float[] lights = {1215f, 1520f, 1815f};
        // Each light is an accent glow behind a solid white disc at the same centre; the disc
        // radius is scaled by X only.
        for (float lx : lights) {
            drawGlow(c, lx, 75f, 170f, accentColor, 0.6f);
            fillPaint.setColor(0xD9FFFFFF);
            c.drawCircle(scaleX(lx), scaleY(75f), scaleX(32f), fillPaint);
        }

        // 两束光柱落到下方场地
        drawBeam(c, 1215f, 50f, 1330f, 260f, 75f, 780f, 0xFFFFFFFF, 0.20f);
        drawBeam(c, 1815f, 50f, 1690f, 260f, 75f, 780f, 0xFFFFFFFF, 0.20f);
    }

    /**
     * 电影：宽光束 + 倾斜面板 + 倾斜卡片
     */
    private void drawMoviesStyle(Canvas c) {
        // 宽光束 + 地面光晕
        drawBeam(c, 1500f, 50f, 1500f, 560f, -80f, 880f, accentColor, 0.60f);
        drawGlow(c, 1500f, 860f, 360f, accentColor, 0.30f);

        // 倾斜的长条面板
        c.save();
        c.rotate(-7f, scaleX(1550f), scaleY(800f));
        drawRoundRect(c, 1000f, 740f, 1100f, 120f, 0f, 0x10FFFFFF);
        // 面板上下两排小方块
        fillPaint.setColor(0x2EFFFFFF);
        // 26 pairs of squares spaced 42 design units apart, starting at x 1010, along the top and
        // bottom edges of the rotated panel.
        for (int i = 0; i < 26; i++) {
            float px = 1010f + i * 42;
            rect.set(scaleX(px), scaleY(748f), scaleX(px + 22f), scaleY(762f));
            c.drawRect(rect, fillPaint);
            rect.set(scaleX(px), scaleY(838f), scaleX(px + 22f), scaleY(852f));
            c.drawRect(rect, fillPaint);
        }
        c.restore();

        // 2 个倾斜卡片
        c.save();
        c.rotate(-8f, scaleX(1230f), scaleY(200f));
        drawRoundRect(c, 1100f, 120f, 260f, 160f, 10f, withAlpha(accentColor, 0.24f));
        c.restore();
        c.save();
        c.rotate(10f, scaleX(1810f), scaleY(230f));
        drawRoundRect(c, 1700f, 160f, 220f, 140f, 10f, 0x14FFFFFF);
        c.restore();
    }

    /**
     * 少儿：彩色光晕 + 弧线
     */
    private void drawKidsStyle(Canvas c) {
        // 3 个大光晕
        drawGlow(c, 1230f, 190f, 130f, accentColor, 0.55f);
        drawGlow(c, 1795f, 135f, 90f, SkinManager.remapColor(0xFFF5C451), 0.50f);
        drawGlow(c, 1790f, 690f, 150f, accentColor, 0.45f);
        // 小光点
        drawGlow(c, 1120f, 580f, 75f, 0xFF78DCC8, 0.45f);
        drawGlow(c, 1340f, 740f, 55f, SkinManager.remapColor(0xFFF5C451), 0.55f);
        // 圆弧
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(scaleY(10f));
        fillPaint.setColor(0x14FFFFFF);
        rect.set(scaleX(1050f), scaleY(340f), scaleX(1950f), scaleY(640f));
        // Draws a 140-degree arc starting at 200 degrees, which is the upper part of the oval.
        c.drawArc(rect, 200f, 140f, false, fillPaint);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    // ================= 工具 =================

    private float scaleX(float x) {
        return x * scaleX;
    }

    private float scaleY(float y) {
        return y * scaleY;
    }

    /**
     * Fills a trapezoid whose top edge is centred at topCx with width topW and whose bottom edge
     * is centred at bottomCx with width bottomW, all in design units. A vertical linear gradient
     * fades it from the given alpha at topY to transparent at bottomY.
     */
    private void drawBeam(Canvas c, float topCx, float topW,
                          float bottomCx, float bottomW,
                          float topY, float bottomY,
                          int color, float alpha) {
        path.reset();
        path.moveTo(scaleX(topCx - topW / 2f), scaleY(topY));
        path.lineTo(scaleX(topCx + topW / 2f), scaleY(topY));
        path.lineTo(scaleX(bottomCx + bottomW / 2f), scaleY(bottomY));
        path.lineTo(scaleX(bottomCx - bottomW / 2f), scaleY(bottomY));
        path.close();
        fillPaint.setShader(new LinearGradient(
                0, scaleY(topY), 0, scaleY(bottomY),
                withAlpha(color, alpha), withAlpha(color, 0f),
                Shader.TileMode.CLAMP));
        c.drawPath(path, fillPaint);
        fillPaint.setShader(null);
    }

    /**
     * Radial glow that keeps full alpha at the centre, half alpha at 55% of the radius and none at
     * the edge. The shader radius is clamped to at least 1 because RadialGradient rejects a radius
     * that is not positive.
     */
    private void drawGlow(Canvas c, float cx, float cy, float radius, int color, float alpha) {
        fillPaint.setShader(new RadialGradient(
                scaleX(cx), scaleY(cy), Math.max(1f, scaleX(radius)),
                new int[]{withAlpha(color, alpha), withAlpha(color, alpha * 0.5f), withAlpha(color, 0f)},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(scaleX(cx), scaleY(cy), scaleX(radius), fillPaint);
        fillPaint.setShader(null);
    }

    private void drawRoundRect(Canvas c, float x, float y, float w, float h, float radius, int color) {
        fillPaint.setColor(color);
        rect.set(scaleX(x), scaleY(y), scaleX(x + w), scaleY(y + h));
        // Corner radii are scaled on Y only, so corners stay circular but do not track horizontal
        // stretching.
        c.drawRoundRect(rect, scaleY(radius), scaleY(radius), fillPaint);
    }

    private void drawTimeTicks(Canvas c) {
        // Thin bar 2 design units tall at y 616, from x 1040 to 1860.
        fillPaint.setColor(0x38FFFFFF);
        float lineY = 616f;
        rect.set(scaleX(1040f), scaleY(lineY - 1), scaleX(1860f), scaleY(lineY + 1));
        c.drawRect(rect, fillPaint);
        // Accent pill 164 units wide starting at x 1450, the x position of the third time label.
        float ix = 1450f;
        fillPaint.setColor(accentColor);
        rect.set(scaleX(ix), scaleY(lineY - 8f), scaleX(ix + 164f), scaleY(lineY + 8f));
        c.drawRoundRect(rect, scaleY(8f), scaleY(8f), fillPaint);
        textPaint.setColor(0x66FFFFFF);
        textPaint.setTextSize(scaleY(22f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(false);
        String[] labels = {"18:00", "19:00", "20:00", "21:00", "22:00"};
        // Labels sit 195 units apart from x 1060: 1060, 1255, 1450, 1645, 1840, and 38 units below
        // the bar.
        for (int i = 0; i < labels.length; i++) {
            float lx = 1060f + i * 195f;
            c.drawText(labels[i], scaleX(lx), scaleY(lineY + 38f), textPaint);
        }
    }

    /**
     * Replaces the colour's alpha byte with the given fraction, clamped to 0..1. For example, 0.45
     * gives round(114.75) = 115 and 0.5 gives round(127.5) = 128.
     */
    private static int withAlpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (a << 24) | (color & 0x00FFFFFF);
    }
}
