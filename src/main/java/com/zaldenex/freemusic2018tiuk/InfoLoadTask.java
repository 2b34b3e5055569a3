package com.zaldenex.freemusic2018tiuk;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups that a screen keeps as its pending task and cancels. The lookup
 * runs on a background thread and its result is handed on on the main thread in onPostExecute,
 * which AsyncTask never calls for a cancelled task, so a cancelled lookup reports nothing.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
