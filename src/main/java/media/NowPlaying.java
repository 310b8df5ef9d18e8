/*
 * Holds a track's title, artist and album as three nullable strings and lets Android pass it
 * between components as a Parcelable. writeToParcel writes the fields in the order title, artist,
 * album, and NowPlayingCreator reads them back in that same order, so the two must change
 * together. equals, hashCode and toString all cover the three fields.
 */
package media;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class NowPlaying  implements Parcelable {

        private final String title;
        private final String artist;
        private final String album;

        /**
         * Android looks up this static CREATOR field to rebuild instances from a parcel.
         */
        public static final Creator<NowPlaying> CREATOR = new NowPlayingCreator();

        public NowPlaying(String title, String artist, String album) {
            this.title = title;
            this.artist = artist;
            this.album = album;
        }

        public final String getAlbum() {
            return this.album;
        }

        public final String getArtist() {
            return this.artist;
        }

        /**
         * Zero declares that the parcel holds no file descriptors.
         */
        public int describeContents() {
            return 0;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof NowPlaying)) {
                return false;
            } else {
                NowPlaying that = (NowPlaying) other;
                if (!Intrinsics.areEqual(this.title, that.title)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.artist, that.artist)) {
                    return false;
                } else {
                    return Intrinsics.areEqual(this.album, that.album);
                }
            }
        }

        public final String getTitle() {
            return this.title;
        }

        /**
         * Combines the three hashes with the multiplier 31, using 0 for null, so objects equal
         * under equals hash alike.
         */
        public int hashCode() {
            int result = this.title != null ? this.title.hashCode() : 0;
            result = result * 31 + (this.artist != null ? this.artist.hashCode() : 0);
            result = result * 31 + (this.album != null ? this.album.hashCode() : 0);
            return result;
        }

        public String toString() {
            return "NowPlaying(title=" + this.title + ", artist=" + this.artist + ", album=" + this.album + ")";
        }

        public void writeToParcel(Parcel out, int flags) {
            // Fails fast on a null parcel before anything is written.
            Intrinsics.checkNotNullParameter(out, "out");
            out.writeString(this.title);
            out.writeString(this.artist);
            out.writeString(this.album);
        }

        public static final class NowPlayingCreator implements Creator {
            @Override
            public final NowPlaying createFromParcel(Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                // Java evaluates arguments left to right, so the three reads fill title, artist
                // and album in the order writeToParcel wrote them.
                return new NowPlaying(parcel.readString(), parcel.readString(), parcel.readString());
            }

            @Override
            public final NowPlaying[] newArray(int size) {
                return new NowPlaying[size];
            }
        }
    }
