/*
 * Tints colors by elevation. The overlay alpha grows with elevation measured against screen
 * density, the base color is layered over the opaque input at that alpha, and the optional overlay
 * color is added on top at a fixed low alpha. The input's own alpha is restored at the end.
 * applyElevationOverlayIfEnabled tints only when the feature is enabled and the input, with alpha
 * ignored, equals the theme surface color.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlayProvider {
    /**
     * 2% of 255 is 5.1, which rounds to 5; this is the fixed alpha of the overlay color layer.
     */
    private static final int ALPHA_BIAS = (int) Math.round(255.0d * 0.02d);
    private final int baseColor;
    private final float density;
    private final boolean enabled;
    private final int overlayColor;
    private final int surfaceColor;

    public ElevationOverlayProvider(Context context) {
        // Theme attributes that are missing fall back to disabled and to color 0.
        this(MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false), MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0), MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0), MaterialColors.getColor(context, R.attr.colorSurface, 0), context.getResources().getDisplayMetrics().density);
    }

    /**
     * Example: elevation 8 at density 2 gives log1p(4) ≈ 1.609, times 4.5 plus 2 ≈ 9.24, so the
     * alpha is ≈ 0.092.
     */
    public float calculateOverlayAlpha(float elevation) {
        float density = this.density;
        // Zero or negative density or elevation gives alpha 0, which also keeps the later division
        // from using a zero density.
        if (density <= 0.0f || elevation <= 0.0f) {
            return 0.0f;
        }
        // Grows logarithmically with elevation, capped at 1.
        return Math.min(((float) Math.log1p(elevation / density) * 4.5f + 2.0f) / 100.0f, 1.0f);
    }

    public int applyElevationOverlayIfEnabled(int color, float elevation) {
        return (!this.enabled || !isSurfaceColor(color)) ? color : applyElevationOverlay(color, elevation);
    }

    public int applyElevationOverlay(int color, float elevation) {
        float overlayAlpha = calculateOverlayAlpha(elevation);
        int originalAlpha = Color.alpha(color);
        // The input is made opaque before layering, so the blend does not depend on its alpha.
        int blendedColor = MaterialColors.layer(ColorUtils.setAlphaComponent(color, 255), this.baseColor, overlayAlpha);
        if (overlayAlpha > 0.0f && this.overlayColor != 0) {
            // The overlay layer is skipped when the alpha is 0 or no overlay color is set.
            blendedColor = MaterialColors.layer(blendedColor, ColorUtils.setAlphaComponent(this.overlayColor, ALPHA_BIAS));
        }
        return ColorUtils.setAlphaComponent(blendedColor, originalAlpha);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    private boolean isSurfaceColor(int color) {
        // Because alpha is forced to 255 only on the input, translucent variants of the surface
        // color also match.
        return ColorUtils.setAlphaComponent(color, 255) == this.surfaceColor;
    }

    public ElevationOverlayProvider(boolean enabled, int baseColor, int overlayColor, int surfaceColor, float density) {
        this.enabled = enabled;
        this.baseColor = baseColor;
        this.overlayColor = overlayColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }
}
