package com.valvotia.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class TrackInfo implements Parcelable {
	public final int id;
	public final String title;
	public final String artist;

	public TrackInfo(int id, String title, String artist) {
		this.id = id;
		this.title = title;
		this.artist = artist;
	}

	private TrackInfo(TrackInfoBuilder builder) {
		this(builder.id, builder.title, builder.artist);
	}

	/**
	 * Unset fields stay at id 0 and null title and artist.
	 */
	public static final class TrackInfoBuilder {
		private int id;
		private String title;
		private String artist;

		public TrackInfo build() {
			return new TrackInfo(this);
		}

		public TrackInfoBuilder setTitle(String arg) {
			title = arg;
			return this;
		}

		public TrackInfoBuilder setArtist(String arg) {
			artist = arg;
			return this;
		}

		public TrackInfoBuilder setId(int arg) {
			id = arg;
			return this;
		}
	}

	/**
	 * Must read in the same order writeToParcel writes: id, title, artist.
	 */
	private TrackInfo(Parcel parcel) {
		id = parcel.readInt();
		title = parcel.readString();
		artist = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		// Keep this order in step with the Parcel constructor.
		out.writeInt(id);
		out.writeString(title);
		out.writeString(artist);
	}

	public static final Creator<TrackInfo> CREATOR = new Creator<TrackInfo>() {
		@Override
		public TrackInfo createFromParcel(Parcel parcel) {
			return new TrackInfo(parcel);
		}

		@Override
		public TrackInfo[] newArray(int i) {
			return new TrackInfo[i];
		}
	};

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof TrackInfo)) {
			return false;
		}
		TrackInfo that = (TrackInfo) other;
		if (id != that.id) {
			return false;
		}
		// Two null titles, or two null artists, compare equal.
		if (this.title == null ? that.title != null : !this.title.equals(that.title)) {
			return false;
		}
		if (this.artist == null ? that.artist != null : !this.artist.equals(that.artist)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, and null fields hash as 43. For example, id 1 with null
		// title and artist gives 60, then 3583, then 211440.
		int hash = id + 59;
		hash = hash * 59 + (title == null ? 43 : title.hashCode());
		hash = hash * 59 + (artist == null ? 43 : artist.hashCode());
		return hash;
	}
}
