/*
 * Holds one fixed layout resource id for a number picker item.
 */
package app.picker;

public abstract class NumberPickerItemIds {

    public static final int layoutId = 2131493071;

}
