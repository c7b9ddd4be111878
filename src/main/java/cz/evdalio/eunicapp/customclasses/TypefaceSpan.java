package cz.evdalio.eunicapp.customclasses;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

/**
 * A span that draws its text with a font loaded from the assets folder "fonts/".
 * Loaded typefaces are cached, so each font file is read only once.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Typefaces already loaded, keyed by font file name.
     */
    private static final LruCache<String, Typeface> TYPEFACE_CACHE = new LruCache<>(12);

    private final Typeface typeface;

    /**
     * Loads the typeface "fonts/" + typefaceName from the application's assets, or takes it
     * from the cache. Typeface.createFromAsset throws a RuntimeException when the file is missing.
     *
     * @param context      context whose assets hold the font
     * @param typefaceName file name of the font, e.g. "RobotoSlab-Light.ttf"
     */
    public TypefaceSpan(Context context, String typefaceName) {
        Typeface cached = TYPEFACE_CACHE.get(typefaceName);
        if (cached == null) {
            cached = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    "fonts/" + typefaceName);
            TYPEFACE_CACHE.put(typefaceName, cached);
        }
        typeface = cached;
    }

    /**
     * Applies the typeface when the text is measured.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
        // Subpixel rendering keeps the custom font crisp.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    /**
     * Applies the typeface when the text is drawn.
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
