package display;

import slideshow.SlideshowOptions;

/**
 * Whether the player screen shows the slideshow, as the global or the track's settings give it.
 * The settings are read at each call, so a changed preference counts at the next refresh.
 */
public final class ResourceLayouts {
    private final SlideshowOptions options;

    public ResourceLayouts(SlideshowOptions options) {
        this.options = options;
    }

    public boolean isVisible() {
        return options.shouldShowSlideshow() && options.isSlideshowEnabled();
    }

    /**
     * The first state (no previous one) counts as a change.
     */
    public boolean hasChanged(ResourceLayouts previous) {
        return previous == null || previous.isVisible() != isVisible();
    }
}
