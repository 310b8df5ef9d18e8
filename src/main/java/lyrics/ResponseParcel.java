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
  private TrackInfo response;


  public ResponseParcel(TrackInfo response) {
    this.response = response;
  }


  private ResponseParcel(Parcel parcel) {
    // Must mirror writeToParcel, which writes one parcelable. The TrackInfo class loader is passed so
    // the value can be rebuilt.
    this.response = (TrackInfo)parcel.readParcelable(TrackInfo.class.getClassLoader());
  }


  public TrackInfo getResponse() {
    return this.response;
  }


  public int describeContents() {
    return 0;
  }


  public boolean equals(Object other) {
    if (other == this) return true;  if (!(other instanceof ResponseParcel)) return false;  ResponseParcel responseParcel = (ResponseParcel)other;
    TrackInfo trackInfo1 = getResponse(), trackInfo2 = responseParcel.getResponse();
    // Equal when both hold null or when the held values are equal.
    return ((null == trackInfo1) ? (null != trackInfo2) : !trackInfo1.equals(trackInfo2)) ? false : true;
  }


  public int hashCode() {
    TrackInfo trackInfo = getResponse();
    // A null response hashes to 59 + 43 = 102.
    return 59 + ((null == trackInfo) ? 43 : trackInfo.hashCode());
  }


  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeParcelable(this.response, flags);
  }
}
