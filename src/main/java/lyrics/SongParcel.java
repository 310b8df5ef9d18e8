package lyrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.valvotia.android.sdk.TrackDetails;

/**
 * Parcelable wrapper holding one TrackDetails. The getters read its fields directly, so they throw
 * NullPointerException when the wrapper holds null.
 */
public final class SongParcel
  implements Parcelable
{
  public static final Parcelable.Creator<SongParcel> CREATOR = new Parcelable.Creator() {
    public SongParcel createFromParcel(Parcel parcel) {
      return new SongParcel(parcel);
    }


    public SongParcel[] newArray(int size) {
      return new SongParcel[size];
    }
  };
  private TrackDetails song;


  public SongParcel(TrackDetails song) {
    this.song = song;
  }


  private SongParcel(Parcel parcel) {
    // Must mirror writeToParcel, which writes one parcelable. The TrackDetails class loader is passed so
    // the value can be rebuilt.
    this.song = (TrackDetails)parcel.readParcelable(TrackDetails.class.getClassLoader());
  }


  public String getAlbum() {
    return this.song.albumName;
  }


  public String getArtist() {
    return this.song.artistName;
  }


  public String getLyricsType() {
    return this.song.lyricsType;
  }


  public int getDuration() {
    // The cast to int loses range or precision whenever durationMillis does not fit in an int.
    return (int)this.song.durationMillis;
  }


  public int describeContents() {
    return 0;
  }


  public String getKashiMesse() {
    return this.song.kashiMesse;
  }


  public boolean equals(Object other) {
    if (other == this) return true;  if (!(other instanceof SongParcel)) return false;  SongParcel res = (SongParcel)other;
    TrackDetails det1 = getSong(), det2 = res.getSong();
    // Equal when both hold null or when the held songs are equal.
    return ((null == det1) ? (null != det2) : !det1.equals(det2)) ? false : true;
  }


  public String getId() {
    return this.song.lyricsId;
  }


  public String getTitle() {
    return this.song.title;
  }


  public String getPostUserId() {
    return this.song.postUserId;
  }


  public int hashCode() {
    TrackDetails det = getSong();
    // A null song hashes to 59 + 43 = 102.
    return 59 + ((null == det) ? 43 : det.hashCode());
  }


  public String getPostUserName() {
    return this.song.postUserName;
  }


  public TrackDetails getSong() {
    return this.song;
  }


  public int getViewCount() {
    return this.song.viewCount;
  }


  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeParcelable(this.song, flags);
  }
}
