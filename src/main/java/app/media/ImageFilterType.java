package app.media;

/**
 * Colour filter of the slideshow images.
 */
public enum ImageFilterType {
    IDENTITY, SEPIA, MONOCHROME
}
