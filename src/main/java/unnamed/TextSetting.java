/*
 * Holds one set of text layout values (font size, line height, four margins) plus a default flag.
 * equals compares the six layout values and ignores the flag. getSettingKey goes through the
 * registry's identity-based lookup, so it works only for instances the registry holds.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

import org.apache.commons.lang3.builder.EqualsBuilder;

import java.util.Locale;

public final class TextSetting {
    boolean isDefault;
    private float fontSize;
    private float lineHeight;
    private float marginBottom;
    private float marginLeft;
    private float marginRight;
    private float marginTop;

    TextSetting(boolean isDefault, float fontSize, float lineHeight, float marginLeft, float marginRight, float marginTop, float marginBottom) {
        this.isDefault = isDefault;
        this.fontSize = fontSize;
        this.lineHeight = lineHeight;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
    }

    public final LayoutParams toLayoutParams(DisplayMetrics displayMetrics) {
        // Pairs the setting with the screen size in pixels and the mean of horizontal and vertical
        // dpi, rounded; for example, xdpi 400 and ydpi 402 give 401.
        return new LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels, Math.round((displayMetrics.xdpi + displayMetrics.ydpi) / 2.0f), this.fontSize, this.lineHeight, this.marginLeft, this.marginRight, this.marginTop, this.marginBottom);
    }

    public final String getSettingKey(Context context) {
        // One-based, so the first registered setting gives "_1". It throws when this exact
        // instance is not in the registry.
        return "_" + (TextSizeRegistry.getInstance(context).indexOf(this) + 1);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TextSetting textSetting = (TextSetting) obj;
        // isDefault is left out, so a copy rebuilt from LayoutParams can equal a registered
        // setting.
        return new EqualsBuilder().append(this.fontSize, textSetting.fontSize).append(this.marginLeft, textSetting.marginLeft).append(this.marginRight, textSetting.marginRight).append(this.marginTop, textSetting.marginTop).append(this.marginBottom, textSetting.marginBottom).append(this.lineHeight, textSetting.lineHeight).isEquals();
    }

    @Override
    public final String toString() {
        Object[] args = new Object[7];
        args[0] = this.isDefault ? "True" : "False";
        args[1] = Float.valueOf(this.fontSize);
        args[2] = Float.valueOf(this.marginLeft);
        args[3] = Float.valueOf(this.marginRight);
        args[4] = Float.valueOf(this.marginTop);
        args[5] = Float.valueOf(this.marginBottom);
        args[6] = Float.valueOf(this.lineHeight);
        // Locale.ROOT keeps a dot as the decimal separator on every device language. Margins print
        // as left, right, top, bottom.
        return String.format(Locale.ROOT, "Default: %s; Font size: %f px; Margins: %f px, %f px, %f px, %f px; Line height: %f px;", args);
    }
}
