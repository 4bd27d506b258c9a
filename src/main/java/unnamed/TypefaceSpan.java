/*
 * A text span that swaps in a given typeface for both measuring and drawing, so measured widths
 * match what is painted.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

@SuppressLint("ParcelCreator")
public final class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Sets the typeface on the paint, turning on fake bold when the paint's current
     * typeface is bold.
     */
    private static void applyTypeface(Paint paint, Typeface typeface) {
        Typeface existingTypeface = paint.getTypeface();
        int existingStyle = existingTypeface == null ? Typeface.NORMAL : existingTypeface.getStyle();
        // Only the bold bit of the old style matters: BOLD_ITALIC (3) & BOLD (1) gives 1 and turns
        // on fake bold, while ITALIC (2) gives 0.
        int deltaBoldness = existingStyle & Typeface.BOLD;
        if (deltaBoldness != 0) {
            paint.setFakeBoldText(true);
        }
        // Fake bold stays on after the swap, so the new typeface still renders bold.
        paint.setTypeface(typeface);
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        applyTypeface(textPaint, typeface);
    }

    @Override
    public final void updateMeasureState(TextPaint textPaint) {
        applyTypeface(textPaint, typeface);
    }
}
