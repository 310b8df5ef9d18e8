/*
 * A text view that applies the line height from a text appearance style, unless the theme's
 * textAppearanceLineHeightEnabled attribute is false (it defaults to true). At construction it
 * first looks for a line height set directly on the view or in its default style. Only when none
 * is found does it read the view's textAppearance and apply that style's line height.
 * setTextAppearance repeats the appearance step when the style changes later.
 */
package app.widget.text;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class LineHeightTextView extends AppCompatTextView {
    public LineHeightTextView(Context context, AttributeSet attrs) {
        // Uses the platform text view style as the default style attribute.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    @Override
    public void setTextAppearance(Context context, int textAppearanceResource) {
        super.setTextAppearance(context, textAppearanceResource);
        if (isLineHeightEnabled(context))
            applyLineHeight(context.getTheme(), textAppearanceResource);
    }

    private void applyLineHeight(Resources.Theme theme, int textAppearanceResource) {
        // Tries android:lineHeight first and falls back to the library's own lineHeight attribute.
        // The typed array is recycled before setLineHeight runs.
        var a = theme.obtainStyledAttributes(
                textAppearanceResource, R.styleable.MaterialTextAppearance);
        var lineHeight =
                resolveFirstAttribute(getContext(), a, R.styleable.MaterialTextAppearance_android_lineHeight,
                        R.styleable.MaterialTextAppearance_lineHeight);
        a.recycle();
        // A negative result means neither attribute was set, so the current line height stays as
        // it is.
        if (lineHeight >= 0) setLineHeight(lineHeight);
    }

    private static int resolveResourceId(
            Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        var av = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView,
                defStyleAttr, defStyleRes);

        var id = av.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);

        av.recycle();

        return id;
    }

    private static int resolveFirstAttribute(
            Context context, TypedArray attrs, int... indices) {
        var resId = -1;
        // Stops at the first index that yields a non-negative pixel size. For example, with
        // indices {A, B} where only B is set, A gives -1 and B's size is returned.
        for (var i = 0; i < indices.length && resId < 0; i++)
            resId = MaterialResources.getDimensionPixelSize(
                    context, attrs, indices[i], -1);
        return resId;
    }

    private static boolean hasLineHeightAttribute(
            Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        var av = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView,
                defStyleAttr, defStyleRes);

        var resId = resolveFirstAttribute(context, av, R.styleable.MaterialTextView_android_lineHeight, R.styleable.MaterialTextView_lineHeight);

        av.recycle();
        // -1 is the lookup default, so any line height actually set, 0 included, counts as
        // present.
        return resId != -1;
    }

    private static boolean isLineHeightEnabled(Context context) {
        return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The theme overlay is applied before super runs, so getContext() in applyStyleAttributes
        // already carries any overlay attributes.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyStyleAttributes(attrs, defStyleAttr, 0);
    }

    private void applyStyleAttributes(
            AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        var context = getContext();
        if (!isLineHeightEnabled(context)) return;

        var theme = context.getTheme();
        // A line height set directly on the view wins, so the appearance's value is applied only
        // when none is set.
        if (!hasLineHeightAttribute(context, theme, attrs, defStyleAttr, defStyleRes)) {
            var appearanceId = resolveResourceId(theme, attrs, defStyleAttr, defStyleRes);
            // -1 means the view has no textAppearance, and then nothing is applied.
            if (appearanceId != -1) applyLineHeight(theme, appearanceId);
        }
    }
}
