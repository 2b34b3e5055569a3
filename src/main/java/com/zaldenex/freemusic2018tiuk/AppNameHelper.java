package com.zaldenex.freemusic2018tiuk;

import android.content.Context;

/** The app's name, as the manifest labels the application. */
final class AppNameHelper {
    private AppNameHelper() {
    }

    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
