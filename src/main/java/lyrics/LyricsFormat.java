/*
 * Maps the string or numeric sync type reported for lyrics to one of four formats, with UNDEFINED
 * for any other value.
 */
package lyrics;

import com.valvotia.android.sdk.LyricsContent;

public enum LyricsFormat {
  UNDEFINED("0"),
  TXT("1"),
  LSY("2"),
  WSY("3");

  /**
   * Exact matches only; null, "0" or any other string gives UNDEFINED.
   */
  public static LyricsFormat fromValue(String value) {
    if ("1".equals(value))
      return TXT;
    if ("2".equals(value))
      return LSY;
    if ("3".equals(value)) {
      return WSY;
    }
    return UNDEFINED;
  }


  /**
   * The numeric value is turned into text first, so 2 becomes "2" and yields LSY; a null format
   * throws NullPointerException.
   */
  public static LyricsFormat fromResult(LyricsContent.SyncType format) {
    return fromValue(String.valueOf(format.value));
  }


  private final String value;

  public String getValue() {
    return this.value; }



  private LyricsFormat(String value) {
    this.value = value;
  }
}
