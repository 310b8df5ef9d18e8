/*
 * Fixed view ids NumberPicker uses to find its increment button, decrement button and text field
 * inside the layout it inflates.
 */
package app.picker;

public abstract class NumberPickerViewIds {

    public static final int decrementButtonId;
    public static final int editTextId;
    public static final int incrementButtonId;

    static {
        decrementButtonId = 2131296448;
        incrementButtonId = 2131296555;
        editTextId = 2131296938;
    }

    /**
     * Holds only static constants; instances carry no state.
     */
    public NumberPickerViewIds() {
    }
}
