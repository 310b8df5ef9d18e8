/*
 * Selects which SDK builder and result conversion createRequest uses.
 */
package lyrics;

public enum RequestType {
  LYRICS, RANKING, LATESTS, PRERELEASES, WISH, ARTISTS;
}
