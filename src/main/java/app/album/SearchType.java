/*
 * Kinds of media search, made Parcelable so they can travel in a Parcel. Each constant is written
 * as its name string and read back with valueOf. Renaming a constant therefore breaks reading
 * parcels written under the old name.
 */
package app.album;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

// メディアの検索種別
public enum SearchType implements Parcelable {
    SearchAll,
    SearchArtists,
    SearchAlbums,
    SearchTracks,
    SearchPlaylists;

    public static final Creator<SearchType> CREATOR = new SearchTypeCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        Intrinsics.checkNotNullParameter(out, "out");
        // Because the name is written and not the ordinal, reordering constants keeps parcels
        // readable. When reading, a null string or an unknown name makes valueOf throw.
        out.writeString(name());
    }

    public final static class SearchTypeCreator implements Creator<SearchType> {
        @Override
        public final SearchType createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return SearchType.valueOf(parcel.readString());
        }

        @Override
        public final SearchType[] newArray(int i) {
            return new SearchType[i];
        }
    }
}
