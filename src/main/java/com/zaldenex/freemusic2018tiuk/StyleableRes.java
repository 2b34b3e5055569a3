package com.zaldenex.freemusic2018tiuk;

/** The styleables that views read by index, as aapt generated them into R. */
final class StyleableRes {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
