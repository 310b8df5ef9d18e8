/*
 * Copies one track's lyrics and slideshow settings from a database Cursor into plain fields. Each
 * column has a default, used when the cursor lacks it, which CursorColumns handles. The
 * no-argument constructor passes a null cursor so that every field gets its default. The
 * SlideshowOptions methods expose the slideshow flags, and a few getters expose the lyrics fields.
 */
package app.main;

import android.database.Cursor;

import database.CursorColumns;

import gesture.CursorChecks;

import slideshow.SlideshowOptions;

/**
 * Holds the user's custom settings for a particular track.
 */
public class SlideshowSettings implements SlideshowOptions {

    private String key;
    private String lyricsId;
    private int lyricsFoundBy;
    private int lyricsAdditionalTiming;
    private boolean slideshowForTrack;


    private boolean slideshow;
    private int slideshowAlbumSource;
    private String slideshowBucketId;
    private String slideshowPicasaId;
    private String slideshowFlickrId;
    private int slideshowImageScale;
    private int slideshowImageFilter;
    private int slideshowAnimation;
    private int slideshowInterval;
    private int slideshowTransition;
    private int slideshowTransitionDuration;
    private int slideshowOrder;
    private int slideshowOrderDateKind;
    private long slideshowOrderDate;
    private float slideshowOrderLatitude;
    private float slideshowOrderLongitude;
    private String slideshowOrderLocation;

    /**
     * Reads the row at the cursor's current position, or the only row when there is exactly one.
     */
    public SlideshowSettings(Cursor cursor) {
        loadFromCursor(cursor);
    }

    public SlideshowSettings() {
        this(null);
    }

    public void loadFromCursor(Cursor cursor) {
        // Only a one-row cursor is moved here; with several rows the caller must place the cursor
        // on the wanted row first.
        if (CursorChecks.isUsable(cursor) && cursor.getCount() == 1) {
            cursor.moveToFirst();
        }

        key = CursorColumns.getString(cursor, "key", null);
        lyricsId = CursorColumns.getString(cursor, "lyrics_id", null);
        // -1 is the default here, and getLyricsFoundBy also maps out-of-range values to -1.
        lyricsFoundBy = CursorColumns.getInt(cursor, "lyrics_found_by", -1);

        lyricsAdditionalTiming = CursorColumns.getInt(cursor, "lyrics_additional_timing", 0);

        slideshowForTrack = CursorColumns.getBoolean(cursor, "slideshow_for_track", false);


        // Slideshow is on by default when the column is missing.
        slideshow = CursorColumns.getBoolean(cursor, "slideshow", true);
        slideshowAlbumSource = CursorColumns.getInt(cursor, "slideshow_album_source", 0);
        slideshowBucketId = CursorColumns.getString(cursor, "slideshow_bucket_id", "");
        slideshowPicasaId = CursorColumns.getString(cursor, "slideshow_picasa_id", "");
        slideshowFlickrId = CursorColumns.getString(cursor, "slideshow_flickr_id", "");
        slideshowImageScale = CursorColumns.getInt(cursor, "slideshow_image_scale", 0);
        slideshowImageFilter = CursorColumns.getInt(cursor, "slideshow_image_filter", 0);
        slideshowAnimation = CursorColumns.getInt(cursor, "slideshow_animation", 7);
        slideshowInterval = CursorColumns.getInt(cursor, "slideshow_interval", 50);
        slideshowTransition = CursorColumns.getInt(cursor, "slideshow_transition", 1);
        slideshowTransitionDuration = CursorColumns.getInt(cursor, "slideshow_transition_duration", 9);
        slideshowOrder = CursorColumns.getInt(cursor, "slideshow_order", 0);
        slideshowOrderDateKind = CursorColumns.getInt(cursor, "slideshow_order_date_kind", 0);

        // The default is the time of loading, so two loads without this column give different
        // dates.
        slideshowOrderDate = CursorColumns.getLong(cursor, "slideshow_order_date", System.currentTimeMillis());
        // Fixed fallback coordinates used when the row has no location.
        slideshowOrderLatitude = CursorColumns.getFloat(cursor, "slideshow_order_latitude", 35.684216F);
        slideshowOrderLongitude = CursorColumns.getFloat(cursor, "slideshow_order_longitude", 139.73677F);

        slideshowOrderLocation = CursorColumns.getString(cursor, "slideshow_order_location", "");
    }

    @Override
    public boolean isSlideshowEnabled() {
        return slideshow;
    }

    @Override
    public boolean shouldShowSlideshow() {
        // Uses the per-track flag, which defaults to false, so a track with no saved settings does
        // not show its own slideshow.
        return isSlideshowForTrack();
    }

    public int getLyricsAdditionalTiming() {
        return lyricsAdditionalTiming;
    }

    public int getLyricsFoundBy() {
        int retrieveBy = this.lyricsFoundBy;
        // Only -1, 0 and 1 pass through; a stored 2, for example, returns -1.
        if (retrieveBy != -1 && retrieveBy != 0 && retrieveBy != 1) {
            retrieveBy = -1;
        }
        return retrieveBy;
    }

    public String getLyricsId() {
        return lyricsId;
    }

    public boolean isSlideshowForTrack() {
        return slideshowForTrack;
    }


}
