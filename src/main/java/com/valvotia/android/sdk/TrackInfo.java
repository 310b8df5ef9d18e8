package com.valvotia.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class TrackInfo implements Parcelable {
	public final int order;
	public final String artistId;
	public final String artistName;

	public TrackInfo(int order, String artistId, String artistName) {
		this.order = order;
		this.artistId = artistId;
		this.artistName = artistName;
	}

	private TrackInfo(TrackInfoBuilder builder) {
		this(builder.order, builder.artistId, builder.artistName);
	}

	/**
	 * Unset fields stay at order 0 and null artistId and artistName.
	 */
	public static final class TrackInfoBuilder {
		private int order;
		private String artistId;
		private String artistName;

		public TrackInfo build() {
			return new TrackInfo(this);
		}

		public TrackInfoBuilder setArtistId(String arg) {
			artistId = arg;
			return this;
		}

		public TrackInfoBuilder setArtistName(String arg) {
			artistName = arg;
			return this;
		}

		public TrackInfoBuilder setOrder(int arg) {
			order = arg;
			return this;
		}
	}

	/**
	 * Must read in the same order writeToParcel writes: order, artistId, artistName.
	 */
	private TrackInfo(Parcel parcel) {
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
