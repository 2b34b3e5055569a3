package com.zaldenex.freemusic2018tiuk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and styles read from the current theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour (or a colour list's default) the theme gives the attribute. */
    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** 0 when the theme does not set the attribute. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getForegroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour with the alpha the theme gives secondary text. */
    static int getSecondaryColor(Context context, int color) {
        return ColorUtils.setAlphaComponent(color, Color.alpha(resolveColor(context, android.R.attr.textColorSecondary)));
    }
}
