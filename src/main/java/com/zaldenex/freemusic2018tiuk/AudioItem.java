package com.zaldenex.freemusic2018tiuk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable only: the screens pass an item to putExtra without a cast, so
 * it must not also be Serializable.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry of a *_track_types array names: "asset" (a file in the app's assets, named
     * relative to the playlist's folder), "remote" (a file on a web server), "stream" (a live
     * stream) or "playlist" (a remote M3U playlist whose entries become tracks when expanded).
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(final String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public TrackType type;

    AudioItem(final String title, final String description, final String uri, final TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The one item that stands for no track. Callers compare it by reference.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A file on a web server, which can be downloaded. A live stream can't.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE;
    }

    /**
     * Remote files and streams have a web address worth sharing; an asset's name is not one.
     */
    public boolean hasShareableUrl() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isSame(final AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a == b || (a != null && a.isSame(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            final String type = in.readString();
            item.type = (type != null) ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
