package lyrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.valvotia.android.sdk.TrackInfo;

/**
 * Parcelable wrapper holding one TrackInfo. Equality and hash code follow the wrapped value, and the
 * value may be null.
 */
public final class ResponseParcel
  implements Parcelable
{
  public static final Parcelable.Creator<ResponseParcel> CREATOR = new Parcelable.Creator() {
    public ResponseParcel createFromParcel(Parcel parcel) {
      return new ResponseParcel(parcel);
    }


    public ResponseParcel[] newArray(int size) {
      return new ResponseParcel[size];
    }
  };
  private TrackInfo artist;


  public ResponseParcel(TrackInfo artist) {
    this.artist = artist;
  }


  private ResponseParcel(Parcel parcel) {
    // Must mirror writeToParcel, which writes one parcelable. The TrackInfo class loader is passed so
    // the value can be rebuilt.
    this.artist = (TrackInfo)parcel.readParcelable(TrackInfo.class.getClassLoader());
  }


  public TrackInfo getArtist() {
    return this.artist;
  }


  public int describeContents() {
    return 0;
  }


  public boolean equals(Object other) {
    if (other == this) return true;  if (!(other instanceof ResponseParcel)) return false;  ResponseParcel responseParcel = (ResponseParcel)other;
    TrackInfo artistInfo1 = getArtist(), artistInfo2 = responseParcel.getArtist();
    // Equal when both hold null or when the held values are equal.
    return ((null == artistInfo1) ? (null != artistInfo2) : !artistInfo1.equals(artistInfo2)) ? false : true;
  }


  public int hashCode() {
    TrackInfo artistInfo = getArtist();
    // A null artist hashes to 59 + 43 = 102.
    return 59 + ((null == artistInfo) ? 43 : artistInfo.hashCode());
  }


  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeParcelable(this.artist, flags);
  }
}
