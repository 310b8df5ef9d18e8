package slideshow;

/**
 * Whether the slideshow shows, as global or per-track settings give it.
 */
public interface SlideshowOptions {
    boolean shouldShowSlideshow();

    boolean isSlideshowEnabled();
}
