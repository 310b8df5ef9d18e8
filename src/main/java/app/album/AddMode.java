/*
 * Three ways of adding media, by tracks, albums or artists.
 */
package app.album;

public enum AddMode {
    AddTracks,
    AddAlbums,
    AddArtists
}
