/*
 * An immutable value describing one track, passed between components as a Parcelable. The public
 * constructor sets only uri, title, description and type: artist, album, year and genre stay null
 * and location copies uri, so only reading a parcel can fill the rest. The player tells tracks
 * apart with isSameAs (uri, title and type), not with object identity.
 */
package com.mivorio.dev130378.app295281;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where its audio is, what it is called, and what kind of source it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source, named by the words of a station's track types array.
     */
    public enum Type {
        STREAM("stream"), REMOTE("remote"), ASSET("asset"), NONE("");

        public final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Linear, case-sensitive lookup: "remote" gives REMOTE, "" gives NONE, while "Remote" or
         * null throws IllegalArgumentException.
         */
        public static Type fromWord(String word) {
            for (Type type : values()) {
                if (type.word.equals(word))
                    return type;
            }
            throw new IllegalArgumentException("Unknown track type: " + word);
        }
    }

    /** The location of the audio: an http URL, or a file name under the playlist's asset folder. */
    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    /** The location shown in the track info. */
    public final String location;
    public final Type type;

    /**
     * Empty uri and type NONE, so EMPTY is neither downloadable, asset nor remote, and
     * hasShareableUri is false for it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.NONE);

    public AudioItem(String uri, String title, String description, Type type) {
        this(uri, title, description, null, null, null, null, uri, type);
    }

    private AudioItem(String uri, String title, String description, String artist, String album,
                      String year, String genre, String location, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
        this.location = location;
        this.type = type;
    }

    /**
     * @return The item standing for no track; never null.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true if both are null, or both are the same track
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls match through ==; a null and a non-null never match, because isSameAs rejects
        // a null argument.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // Description and the other fields are ignored, so two items that differ only in
        // description count as the same track; TextUtils.equals treats two null strings as equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    /** A file on the server that can be kept in the cache. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** A file shipped in the app's assets. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A live stream or a file on the server. */
    public boolean isRemote() {
        return type == Type.STREAM || type == Type.REMOTE;
    }

    /** Only network locations mean something outside the app. */
    public boolean hasShareableUri() {
        return isRemote() && !TextUtils.isEmpty(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR. The type goes in by name, so a
        // name that no constant has makes valueOf throw while reading.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(location);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads happen in write order and line
            // up with the private constructor's parameters.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
