/*
 * Four content filter kinds: empty, or with tracks, albums or artists.
 */
package app.album;

public enum ContentFilter {
    Empty,
    WithTracks,
    WithAlbums,
    WithArtists
}
