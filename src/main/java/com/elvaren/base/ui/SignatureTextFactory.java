/*
 * Builds drawables that render short, possibly multi-line captions in three styles, each fixing a
 * typeface, text size and color. The factory holds shared settings (context, line spacing, a
 * density-based scale for letter spacing, a font cache) that its non-static inner classes read
 * directly, so drawables come from a factory instance. A TextBlockDrawable splits its text on
 * newlines into TextLine objects sharing one Paint. layoutLines measures those lines into a total
 * size, and each bounds change turns that size into one uniform drawing scale. TextLine draws its
 * text whole or one character at a time with extra spacing.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.elvaren.base.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Creates text drawables for date, signature and tab title captions.
 */
public class SignatureTextFactory {

    /**
     * Each style picks a font in FontCache, a size in textSize and a color in textColor.
     */
    public static enum TextStyle {
        DATE,
        SIGNATURE,
        TABTITLE
    }

    /**
     * Reports the laid-out text size as its intrinsic size and scales the text uniformly to fit
     * whatever bounds it gets.
     */
    public class TextBlockDrawable extends Drawable {
        private Rect bounds;
        private Paint paint;
        private TextStyle style;
        private String text;
        private float textWidth;
        private float textHeight;
        /**
         * Set by each bounds change; it stays 1 until then, so text draws at its measured size.
         */
        private float scale = 1;
        private ArrayList<TextLine> lines;
        private float letterSpacing = 0;
        private boolean shadowEnabled = false;
        /**
         * Color used by setColorFilter(int, Mode) and resetColor in place of the style's color.
         */
        private int fallbackColor = 0xff98dcda;

        @Override
        public int getIntrinsicWidth() {
            return (int) getTextWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) getTextHeight();
        }

        /**
         * initPaint must come first because setText fills the lines list and hands each line the
         * paint; letterSpacing is stored before setText so each new line receives it.
         */
        public TextBlockDrawable(String newText, TextStyle textStyle, float letterSpacing) {
            initPaint(textStyle);
            this.letterSpacing = letterSpacing;
            setText(newText);
        }

        private void initPaint(TextStyle textStyle) {
            lines = new ArrayList<TextLine>();
            bounds = new Rect();

            style = textStyle;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(textColor(style));
            // fontCache belongs to the outer factory; a style with no cached font gets
            // Typeface.DEFAULT.
            paint.setTypeface(fontCache.getTypeface(style));
            paint.setTextSize(textSize(style));
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);

            // Takes the smaller ratio so all the text fits without distortion. Example: text
            // 200x50 in bounds 100x40 gives min(0.5, 0.8) = 0.5, drawing it 100x25.
            scale = Math.min((float) bounds.width() / getTextWidth(),
                    (float) bounds.height() / getTextHeight());
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            try {
                // The shadow flag is applied to the paint on every draw, so no shadow remains on
                // it while the flag is off.
                if (shadowEnabled) {
                    paint.setShadowLayer(8, 2, 2, 0xff999999);
                } else {
                    paint.clearShadowLayer();
                }

                // Lines are placed in unscaled text coordinates from the bounds' top-left corner.
                // The canvas scale then resizes them along with the line spacing, and restore
                // undoes both.
                canvas.save();
                canvas.translate(getBounds().left, getBounds().top);
                canvas.scale(scale, scale);

                int y = 0;
                for (TextLine l : lines) {
                    // Each line's top sits at y, and y grows by the line height plus lineSpacing,
                    // matching the sum made in layoutLines.
                    l.draw2(canvas, 0, y + 0);
                    y += l.getHeight() + lineSpacing;
                }
                canvas.restore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getText() {
            return text;
        }

        /**
         * These setters change the paint without calling invalidateSelf, unlike
         * setColorFilter(ColorFilter), so the change appears at the next redraw.
         */
        @Override
        public void setAlpha(int alpha) {
            if (style == null || paint == null) {
                return;
            }

            paint.setAlpha(alpha);
        }

        @Override
        public void setDither(boolean dither) {
            if (style == null || paint == null) {
                return;
            }

            paint.setDither(dither);
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            if (style == null || paint == null) {
                return;
            }

            paint.setFilterBitmap(filter);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
            invalidateSelf();
        }

        /**
         * Ignores the given color and mode and switches the text to fallbackColor;
         * clearColorFilter switches it back to the style's color. Neither installs a ColorFilter.
         */
        @Override
        public void setColorFilter(int color, PorterDuff.Mode mode) {
            resetColor();
        }

        public void resetColor() {
            if (style == null || paint == null) {
                return;
            }

            paint.setColor(fallbackColor);
        }

        @Override
        public void clearColorFilter() {
            if (style == null || paint == null) {
                return;
            }

            paint.setColor(textColor(style));
        }

        /**
         * Alpha 190 of 255 is about 75% opacity; resetAlpha restores 255.
         */
        public void applySoftPaint() {
            if (style == null || paint == null) {
                return;
            }

            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setAlpha(190);
        }

        public void resetAlpha() {
            if (style == null || paint == null) {
                return;
            }

            paint.setAlpha(255);
        }

        public float getTextWidth() {
            return textWidth;
        }

        public float getTextHeight() {
            return textHeight;
        }

        @Override
        public int getOpacity() {
            // 0 is PixelFormat.UNKNOWN.
            return 0;
        }

        public void layoutLines() {
            if (lines == null) {
                return;
            }

            int maxWidth = 0;
            int totalHeight = 0;

            for (TextLine l : lines) {
                l.measure();
                maxWidth = Math.max(maxWidth, l.getWidth());
                totalHeight += l.getHeight();
            }

            if (lines.size() > 1) {
                totalHeight = (int) (totalHeight + (lines.size() - 1) * lineSpacing);
            }

            textWidth = maxWidth;
            textHeight = totalHeight;

            bounds.left = 0;
            bounds.top = 0;
            bounds.right = maxWidth;
            bounds.bottom = totalHeight;

            // leave room for descenders
            if (text.contains("g") || text.contains("j")
                    || text.contains("p") || text.contains("q")) {
                // Any g, j, p or q anywhere in the text adds DisplayHelper.jpDpToPx(1) to the
                // total height, in step with the shift made in TextLine.measure; with no context
                // nothing is added.
                if (context != null) {
                    int adjustText = DisplayHelper.getInstance(context).jpDpToPx(1);
                    bounds.bottom += adjustText;
                    textHeight += adjustText;
                }
            }
        }

        public void setText(String newText) {
            this.text = newText;
            // An empty string becomes a single space, so there is always one measurable line.
            if (this.text.isEmpty()) {
                this.text = " ";
            }

            this.lines.clear();

            // String.split drops trailing empty strings. "a\n" gives one line, while "a\n\nb"
            // gives three, and TextLine turns the empty middle one into a space.
            String[] txtLines = this.text.split("\n");
            for (int i = 0; i < txtLines.length; i++) {
                lines.add(new TextLine(txtLines[i], style, paint, letterSpacing));
            }

            layoutLines();
        }
    }

    /**
     * One line of text, measured with its block's shared Paint. Its size comes from the tight
     * glyph bounds, widened when letter spacing is used.
     */
    public class TextLine {
        private String text;
        private Rect textBounds;
        private TextStyle style;
        private Paint paint;
        /**
         * init calls measure while this default is still in place; the constructor stores the real
         * spacing afterwards, and layoutLines re-measures.
         */
        private float letterSpacing = 1;

        public TextLine(String newText, TextStyle textStyle, Paint paint,
                        float letterSpacing) {
            init(newText, textStyle, paint);
            this.letterSpacing = letterSpacing;
        }

        private void init(String newText, TextStyle textStyle, Paint paint) {
            this.style = textStyle;
            this.textBounds = new Rect();

            this.paint = paint;
            setText(newText);
        }

        /**
         * Offsetting by the negated bounds origin puts the top-left of the glyph bounds at (x, y).
         * Example: a bounds top of -20 puts the baseline at y + 20.
         */
        public void draw2(Canvas canvas, float x, float y) {
            if (textBounds == null || text == null || paint == null) {
                return;
            }

            if (letterSpacing > 0) {
                drawSpaced(canvas, text, x + -textBounds.left, y + -textBounds.top,
                        paint, letterSpacing);
            } else {
                canvas.drawText(text, x + -textBounds.left, y + -textBounds.top,
                        paint);
            }

        }

        public int getWidth() {
            return textBounds.width();
        }

        public int getHeight() {
            return textBounds.height();
        }

        private void setText(String newText) {
            // Null or empty text becomes a single space.
            this.text = (newText == null || newText.isEmpty() ? " " : newText);
            measure();
        }

        public void measure() {
            if (style == null || paint == null) {
                return;
            }

            // All lines of a block share this paint, so the size is set again before every
            // measurement.
            paint.setTextSize(textSize(style));
            paint.getTextBounds(text, 0, text.length(), textBounds);

            // shift up for descenders
            if (text.contains("g") || text.contains("j")
                    || text.contains("p") || text.contains("q")) {
                if (context != null) {
                    int adjustText = DisplayHelper.getInstance(context).jpDpToPx(1);
                    // Moving both edges up keeps the height the same. Because draw2 offsets by
                    // -top, it lowers the drawn baseline: top -20 becomes -21 and the baseline
                    // moves from y + 20 to y + 21.
                    textBounds.top -= adjustText;
                    textBounds.bottom -= adjustText;
                }
            }

            Rect rect = new Rect();

            float currentWidth = 0;
            // With letter spacing, the width is rebuilt per character. A space counts its advance,
            // any other character its tight glyph width, and '1' counts double. Each character is
            // followed by a gap of round(space advance × letterSpacing × densityScale). Example:
            // "ab" with widths 10 and a gap of 3 gives 26, including the gap after the last
            // character.
            if (letterSpacing > 0) {
                int spaceSize = Math
                        .round(paint.measureText(" ")
                                * letterSpacing * densityScale);
                for (int i = 0; i < text.length(); i++) {

                    float singleWidth = 0;

                    if (text.charAt(i) == ' ') {
                        singleWidth = Math.round(paint.measureText(String
                                .valueOf(text.charAt(i))));
                    } else {
                        paint.getTextBounds(text, i, i + 1, rect);
                        if (text.charAt(i) == '1') {
                            singleWidth = rect.width() * 2;
                        } else {
                            singleWidth = rect.width();
                        }
                    }

                    currentWidth += singleWidth + spaceSize;
                }

                // Moves the right edge so the bounds' width equals the summed width, truncated to
                // an int.
                textBounds.right += (int) (currentWidth - textBounds.width());
            }
        }

        /**
         * Advances with the same width rules as measure, so drawn text ends where the measured
         * width says; with a null canvas it only advances.
         */
        private void drawSpaced(Canvas canvas, String text, float x, float y,
                                Paint paint, float letterSpacing) {

            Rect rect = new Rect();

            float currentX = x;

            int spaceSize = Math
                    .round(paint.measureText(" ")
                            * letterSpacing * densityScale);

            for (int i = 0; i < text.length(); i++) {

                if (canvas != null) {
                    canvas.drawText(String.valueOf(text.charAt(i)), currentX,
                            y, paint);
                }

                int singleWidth = 0;
                if (text.charAt(i) == ' ') {
                    singleWidth = Math.round(paint.measureText(String
                            .valueOf(text.charAt(i))));
                } else {
                    paint.getTextBounds(text, i, i + 1, rect);
                    if (text.charAt(i) == '1') {
                        singleWidth = rect.width() * 2;
                    } else {
                        singleWidth = rect.width();
                    }
                }

                currentX += singleWidth + spaceSize;
            }
        }
    }

    /**
     * Used in the constructor to read the display ratio and as the fallback source for line
     * spacing.
     */
    private DisplayHelper densityHelper;

    /**
     * The display ratio capped at 1, so letter spacing shrinks where the ratio is below 1 and
     * never grows.
     */
    final private float densityScale;

    private Context context;

    private final int marginLeft = 0;
    private final int marginTop = 0;
    /**
     * Gap between lines in pixels. The constructor replaces it with the logo_linespace dimension
     * or, if that lookup fails, 5 dp.
     */
    private float lineSpacing = 20;
    private float tabTitleScale = 1;

    /**
     * The typeface map is static, so all FontCache instances share it. DATE and SIGNATURE are
     * loaded from assets only when missing, while TABTITLE is replaced with Fonts.titleTypeface on
     * each construction.
     */
    public static class FontCache {

        private final String fontDirectory = "fonts/signature/";

        public static HashMap<TextStyle, Typeface> typefaces;

        private Context context;

        public FontCache(Context context) {
            this.context = context.getApplicationContext();
            if (typefaces == null) {
                typefaces = new HashMap<TextStyle, Typeface>();
            }

            loadFont(TextStyle.DATE, fontDirectory + "lcd.otf");
            loadFont(TextStyle.SIGNATURE, fontDirectory + "modesty.otf");
            typefaces.put(TextStyle.TABTITLE,  Fonts.titleTypeface);
        }

        private void loadFont(TextStyle style, String path) {
            if (typefaces.containsKey(style)) {
                // Already exists.
                return;
            }

            Typeface tempFont;
            try {
                // An asset that fails to load is stored as Typeface.DEFAULT, so later calls find
                // the key and do not retry.
                tempFont = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception e) {
                tempFont = Typeface.DEFAULT;
            }

            typefaces.put(style, tempFont);
        }

        /**
         * Returns Typeface.DEFAULT for a style missing from the map and for any failure during
         * lookup.
         */
        public Typeface getTypeface(TextStyle style) {
            try {
                if (typefaces == null || !typefaces.containsKey(style)) {
                    return Typeface.DEFAULT;
                }

                return typefaces.get(style);
            } catch (Exception e) {
                return Typeface.DEFAULT;
            }
        }
    }

    private FontCache fontCache;

    public SignatureTextFactory(Context context) {
        // Only the application context is kept, so neither the factory nor its font cache holds a
        // shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
        fontCache = new FontCache(this.context);

        densityHelper = DisplayHelper.getInstance(this.context);

        try {
            lineSpacing = this.context.getResources().getDimension(R.dimen.logo_linespace);
        } catch (Exception e) {
            lineSpacing = densityHelper.dpToPx(5);
        }

        if (densityHelper.getRatio() < 1.0f) {
            densityScale = densityHelper.getRatio();
        } else {
            densityScale = 1.0f;
        }
    }

    public TextBlockDrawable createText(String text, TextStyle style) {
        // Letter spacing 0 makes every line draw with plain drawText.
        return new TextBlockDrawable(text, style, 0);
    }

    public TextBlockDrawable createText(String text, TextStyle style,
                                        float letterSpacing) {
        return new TextBlockDrawable(text, style, letterSpacing);
    }

    public FontCache getFontCache() {
        return fontCache;
    }

    /**
     * Sizes come from DisplayHelper.jpDpToPx, and TABTITLE is also multiplied by tabTitleScale.
     * Any size below 1 becomes 1, so the paint never receives a zero size.
     */
    private float textSize(TextStyle style) {
        float textSize = 0;

        switch (style) {
            case SIGNATURE:
                textSize = DisplayHelper.getInstance(context).jpDpToPx(32);
                break;
            case DATE:
                textSize = DisplayHelper.getInstance(context).jpDpToPx(12);
                break;
            case TABTITLE:
                textSize = DisplayHelper.getInstance(context).jpDpToPx(12) * tabTitleScale;
                break;
            default:
                break;
        }
        return textSize < 1? 1: textSize;
    }

    /**
     * Each style maps to a fixed opaque ARGB color, and DATE and TABTITLE share the same one.
     */
    private int textColor(TextStyle style) {
        int color = 0xFF000000;
        switch (style) {
            case SIGNATURE:
                color = 0xFFFFFFFF;
                break;
            case DATE:
                color = 0xFFE85428;
                break;
            case TABTITLE:
                color = 0xFFE85428;
                break;
            default:
                break;
        }
        return color;
    }
}
