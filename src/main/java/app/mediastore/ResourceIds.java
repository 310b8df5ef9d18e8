package app.mediastore;

import jp.welmerex.ValvoTia.R;

/**
 * Resources of the MediaStore slideshow library.
 */
public abstract class ResourceIds {
    public static final int icon = R.drawable.ic_slideshow_library_device;
}
