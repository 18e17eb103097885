/*
 * Plain track data that travels between components as a Parcelable. Equality uses only the URL and
 * type, and hashing only the URL, so two items with different titles but the same source count as
 * the same track. Builder sets URL, title, description and type, and leaves album, artist and
 * detail null.
 */
package com.dorlelia.izabz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The same instance is returned by every call to empty().
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String detail;
    public Type type = Type.ASSET;

    public boolean isRemote() {
        return type != Type.ASSET;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote items are cacheable, live streams included.
     */
    public boolean isCacheable() {
        return isRemote();
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The last path segment of a URL or path, so "http://host/a/b.mp3" gives "b.mp3".
     */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        // lastIndexOf gives -1 when there is no slash, so the whole string comes back: "b.mp3"
        // stays "b.mp3".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // False when a is null, even if b is also null.
        return a != null && a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(url, other.url) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal items always share their URL.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR field for field; the type travels
        // as its enum name.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(detail);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.detail = in.readString();
            // valueOf throws for a name that is not a Type constant.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String url;
        public String title;
        public String description;
        public Type type = Type.ASSET;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = url;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
