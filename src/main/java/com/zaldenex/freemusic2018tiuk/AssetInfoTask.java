/*
 * Reads the tags of one bundled asset track on a background thread and passes the result to a
 * callback on the UI thread. doInBackground points a MediaMetadataRetriever at the asset's slice
 * of its descriptor and reads the tags through StreamInfoTask.readTags. onPostExecute then hands
 * the metadata, or null after a runtime failure, to the callback.
 */
package com.zaldenex.freemusic2018tiuk;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track. The descriptor is closed when the tags have been read.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... afds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length select only this asset's bytes, because an asset
            // descriptor can point into the larger packaged file.
            retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(),
                    afds[0].getLength());
            return StreamInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException, such as setDataSource rejecting the data, makes the result null.
            return null;
        } finally {
            StreamInfoTask.release(retriever);
            try {
                afds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        callback.onTrackInfo(trackMetadata);
    }
}
