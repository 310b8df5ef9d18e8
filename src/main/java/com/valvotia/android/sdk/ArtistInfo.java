package com.valvotia.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class ArtistInfo implements Parcelable {
	public final int order;
	public final String artistId;
	public final String artistName;

	public ArtistInfo(int order, String artistId, String artistName) {
		this.order = order;
		this.artistId = artistId;
		this.artistName = artistName;
	}

	private ArtistInfo(ArtistInfoBuilder builder) {
		this(builder.order, builder.artistId, builder.artistName);
	}

	/**
	 * Unset fields stay at order 0 and null artistId and artistName.
	 */
	public static final class ArtistInfoBuilder {
		private int order;
		private String artistId;
		private String artistName;

		public ArtistInfo build() {
			return new ArtistInfo(this);
		}

		public ArtistInfoBuilder setArtistId(String arg) {
			artistId = arg;
			return this;
		}

		public ArtistInfoBuilder setArtistName(String arg) {
			artistName = arg;
			return this;
		}

		public ArtistInfoBuilder setOrder(int arg) {
			order = arg;
			return this;
		}
	}

	/**
	 * Must read in the same order writeToParcel writes: order, artistId, artistName.
	 */
	private ArtistInfo(Parcel parcel) {
		order = parcel.readInt();
		artistId = parcel.readString();
		artistName = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		// Keep this order in step with the Parcel constructor.
		out.writeInt(order);
		out.writeString(artistId);
		out.writeString(artistName);
	}

	public static final Creator<ArtistInfo> CREATOR = new Creator<ArtistInfo>() {
		@Override
		public ArtistInfo createFromParcel(Parcel parcel) {
			return new ArtistInfo(parcel);
		}

		@Override
		public ArtistInfo[] newArray(int i) {
			return new ArtistInfo[i];
		}
	};

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof ArtistInfo)) {
			return false;
		}
		ArtistInfo that = (ArtistInfo) other;
		if (order != that.order) {
			return false;
		}
		// Two null artistIds, or two null artistNames, compare equal.
		if (this.artistId == null ? that.artistId != null : !this.artistId.equals(that.artistId)) {
			return false;
		}
		if (this.artistName == null ? that.artistName != null : !this.artistName.equals(that.artistName)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, and null fields hash as 43. For example, order 1 with null
		// artistId and artistName gives 60, then 3583, then 211440.
		int hash = order + 59;
		hash = hash * 59 + (artistId == null ? 43 : artistId.hashCode());
		hash = hash * 59 + (artistName == null ? 43 : artistName.hashCode());
		return hash;
	}
}
