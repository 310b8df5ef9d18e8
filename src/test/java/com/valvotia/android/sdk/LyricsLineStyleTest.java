/*
 * Resolves one attribute set (background, layout_width, layout_marginStart) into a TypedArray.
 * That array and an index table go to LayoutParamsApplier and ViewPaddingBackground, which are
 * then applied to a plain View. The test checks the width and the start margin resolved as a left
 * margin. It also checks that setting the same background resource again keeps the same Drawable,
 * and that a later colour change reaches a view once applyTo runs again.
 */
package com.valvotia.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import jp.welmerex.ValvoTia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A lyrics line's style attributes become its layout params, sides and background. */
@RunWith(RobolectricTestRunner.class)
public class LyricsLineStyleTest {

    @Test
    public void lineStyleAttributesReachTheLineView() {
        Application app = RuntimeEnvironment.getApplication();
        // With RTL support on, the start margin is resolved against layout direction; in the
        // default left-to-right direction, 8px start becomes leftMargin 8, as asserted below.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        // The order of this int array fixes each attribute's index in the TypedArray: background
        // 0, layout_width 1, layout_marginStart 2.
        TypedArray attrs = app.obtainStyledAttributes(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "@drawable/ic_lyrics_found_by_app")
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_marginStart, "8px").build(),
                new int[] {android.R.attr.background, android.R.attr.layout_width, android.R.attr.layout_marginStart});
        // Pairs each key with an index into attrs; the values 0, 1 and 2 follow the int array
        // order above, and both readers look values up through this table.
        SparseIntArray ids = new SparseIntArray();
        ids.put(65545, 0);
        ids.put(196608, 1);
        ids.put(196615, 2);
        LayoutParamsApplier layout = LayoutParamsApplier.forClass(ViewGroup.MarginLayoutParams.class);
        layout.readAttributes(app, attrs, ids);
        ViewPaddingBackground box = new ViewPaddingBackground();
        box.loadFromAttributes(app, attrs, ids);
        // Recycled only after both readers have taken what they need, since a recycled TypedArray
        // must not be read again.
        attrs.recycle();

        View view = new View(app);
        // apply sets the layout params on the view even though the view has no parent.
        layout.apply(view);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(8, params.leftMargin);

        // A drawable resource is the background, and setting the same one again keeps it.
        Drawable background = box.getBackground();
        assertNotNull(background);
        // Same resource id as the attribute above, so the assertion expects the identical Drawable
        // instance and not a new one.
        box.setResourceBackground(R.drawable.ic_lyrics_found_by_app, app);
        assertSame(background, box.getBackground());

        // A view styled before the background changed takes the new one.
        box.applyTo(view);
        box.setColor(Color.RED);
        box.applyTo(view);
        // A colour background is set as a ColorDrawable; the cast would fail for any other
        // drawable.
        assertEquals(Color.RED, ((ColorDrawable) view.getBackground()).getColor());
    }
}
