package lyrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.valvotia.android.sdk.h0_2;

/**
 * Parcelable wrapper holding one h0_2. The getters read its fields directly, so they throw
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
  private h0_2 song;


  public SongParcel(h0_2 song) {
    this.song = song;
  }


  private SongParcel(Parcel parcel) {
    // Must mirror writeToParcel, which writes one parcelable. The h0_2 class loader is passed so
    // the value can be rebuilt.
    this.song = (h0_2)parcel.readParcelable(h0_2.class.getClassLoader());
  }


  public String getArtist() {
    return this.song.w;
  }


  public String getAlbum() {
    return this.song.v;
  }


  public String getImageUrl() {
    return this.song.K;
  }


  public int getDuration() {
    // The cast to int loses range or precision whenever L does not fit in an int.
    return (int)this.song.L;
  }


  public int describeContents() {
    return 0;
  }


  public String getLyricsText() {
    return this.song.H;
  }


  public boolean equals(Object other) {
    if (other == this) return true;  if (!(other instanceof SongParcel)) return false;  SongParcel res = (SongParcel)other;
    h0_2 det1 = getSong(), det2 = res.getSong();
    // Equal when both hold null or when the held songs are equal.
    return ((null == det1) ? (null != det2) : !det1.equals(det2)) ? false : true;
  }


  public String getId() {
    return this.song.s;
  }


  public String getTitle() {
    return this.song.t;
  }


  public String getWriter() {
    return this.song.D;
  }


  public int hashCode() {
    h0_2 det = getSong();
    // A null song hashes to 59 + 43 = 102.
    return 59 + ((null == det) ? 43 : det.hashCode());
  }


  public String getComposer() {
    return this.song.E;
  }


  public h0_2 getSong() {
    return this.song;
  }


  public int getTrackNumber() {
    return this.song.M;
  }


  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeParcelable(this.song, flags);
  }
}
