/*
 * Compound widget that edits a double value kept between min and max, moving by step. The layout
 * must contain the increment button, the decrement button and the text field named by
 * NumberPickerViewIds. A click moves the value one step. A long press starts a Handler loop that
 * keeps stepping every speed milliseconds until stopIncrementing or stopDecrementing clears the
 * flag. Typed text is committed when the field loses focus or before a click. Text shows either
 * the formatter output or an entry of displayValues, and subclasses react to changes by overriding
 * onValueChanged.
 */
package app.picker;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvelio.android.picker.NumberPickerButton;

import java.util.Formatter;

public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener
{
    protected final EditText editText;
    /**
     * Value before the most recent change made through setValue or setValueFromText.
     */
    protected double current;
    protected double previous;
    protected double max;
    protected double min;
    /**
     * Read by repeatRunnable on each tick; the loop stops only once the matching stop method
     * clears it.
     */
    private boolean incrementing;
    private boolean decrementing;
    // Repeats the step while an arrow button is held down
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (incrementing) {
                setValue(current + step);
                handler.postDelayed(this, speed);
            }
            else if (decrementing) {
                setValue(current - step);
                handler.postDelayed(this, speed);
            }
        }
    };
    /**
     * Digit filter that ListInputFilter delegates to when there are no display values.
     */
    private final InputFilter numberFilter;
    /**
     * Delay in milliseconds between repeated steps during a long press.
     */
    private long speed = 150L;
    private double step = 1.0;
    private final Handler handler;
    private ValueFormatter formatter;
    /**
     * When set, entry i labels the value min + i * step, and parsing and display go through these
     * labels.
     */
    private String[] displayValues;
    private NumberPickerButton incrementButton;
    private NumberPickerButton decrementButton;
    public static final ValueFormatter DECIMAL_FORMATTER;
    public static final ValueFormatter INTEGER_FORMATTER;
    /**
     * Only the ten digits are accepted, so typed text cannot hold a sign or a decimal point.
     */
    private static final char[] DIGITS;

    public NumberPicker(final Context context, final int layoutResId) {
        this(context, null, layoutResId);
    }

    public NumberPicker(final Context context, final AttributeSet set, final int layoutResId) {
        this(context, set, 0, layoutResId);
    }

    public NumberPicker(final Context context, final AttributeSet set, final int defStyle, final int layoutResId) {
        super(context, set);
        this.setOrientation(LinearLayout.VERTICAL);
        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, (ViewGroup)this, true);
        // A no-argument Handler binds to the looper of the thread running the constructor, so the
        // widget must be created on the UI thread.
        this.handler = new Handler();
        new ListInputFilter();
        this.numberFilter = new NumericKeyFilter();
        this.incrementButton = (NumberPickerButton)this.findViewById(NumberPickerViewIds.incrementButtonId);
        this.incrementButton.setOnClickListener((View.OnClickListener)this);
        this.incrementButton.setOnLongClickListener((View.OnLongClickListener)this);
        this.incrementButton.setNumberPicker(this);
        this.decrementButton = (NumberPickerButton)this.findViewById(NumberPickerViewIds.decrementButtonId);
        this.decrementButton.setOnClickListener((View.OnClickListener)this);
        this.decrementButton.setOnLongClickListener((View.OnLongClickListener)this);
        this.decrementButton.setNumberPicker(this);
        (this.editText = (EditText)this.findViewById(NumberPickerViewIds.editTextId)).setOnFocusChangeListener((View.OnFocusChangeListener)this);
        this.editText.setRawInputType(InputType.TYPE_NULL);
        // Passes a disabled state on to both buttons and the text field, which exist only after
        // inflation.
        if (!this.isEnabled()) {
            this.setEnabled(false);
        }
        // Default range of -25 to 25; current stays 0.0 until set.
        this.min = -25.0;
        this.max = 25.0;
    }

    /**
     * Empty text restores the display of the current value instead of parsing it.
     */
    private void commitEditText(final View view) {
        final String string = String.valueOf(((TextView)view).getText());
        if ("".equals(string)) {
            this.updateEditText();
        }
        else {
            this.setValueFromText(string);
        }
    }

    private String formatValue(final double value) {
        String format;
        if (this.formatter != null) {
            format = this.formatter.format(value);
        }
        else {
            format = String.valueOf(value);
        }
        return format;
    }

    /**
     * With display values, the first label starting with the text wins, ignoring case. For
     * example, labels {"Low","Mid","High"} with min 0 and step 1 turn "mi" into 1.0, and empty
     * text matches index 0. If no label matches, the text is parsed as a number and falls back to
     * min. Without labels, unparsable text gives 0.0.
     */
    private double parseValue(String s) {
        if (this.displayValues == null) {
            try {
                return Double.parseDouble(s);
            }
            catch (NumberFormatException ex) {
                return 0.0;
            }
        }
        for (int i = 0; i < this.displayValues.length; ++i) {
            s = s.toLowerCase();
            if (this.displayValues[i].toLowerCase().startsWith(s)) {
                return this.min + i * this.step;
            }
        }
        try {
            return Double.parseDouble(s);
        }
        catch (NumberFormatException ex2) {
            return this.min;
        }
    }

    private void setValueFromText(final CharSequence charSequence) {
        final double parseValue = this.parseValue(charSequence.toString());
        // Out-of-range or unchanged values are dropped rather than clamped, unlike setValue.
        if (parseValue >= this.min && parseValue <= this.max && this.current != parseValue) {
            this.previous = this.current;
            this.current = parseValue;
            this.onValueChanged();
        }
        // Runs in every case, so rejected input is replaced by the current value's text.
        this.updateEditText();
    }

    public double getCurrent() {
        return this.current;
    }

    @Override
    public void onClick(final View view) {
        // Pending typed text is committed first, so the step applies to what the user entered.
        this.commitEditText((TextView)this.editText);
        if (!this.editText.hasFocus()) {
            this.editText.requestFocus();
        }
        if (NumberPickerViewIds.incrementButtonId == view.getId()) {
            this.setValue(this.current + this.step);
        }
        else if (NumberPickerViewIds.decrementButtonId == view.getId()) {
            this.setValue(this.current - this.step);
        }
    }

    /**
     * Hook called after current and previous are updated but before the text is refreshed.
     */
    protected void onValueChanged() {
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        if (!hasFocus) {
            this.commitEditText(view);
        }
    }

    @Override
    public boolean onLongClick(final View view) {
        // Clearing focus fires onFocusChange, which commits any typed text before repeating
        // starts.
        this.editText.clearFocus();
        if (NumberPickerViewIds.incrementButtonId == view.getId()) {
            this.incrementing = true;
            this.handler.post(this.repeatRunnable);
        }
        else if (NumberPickerViewIds.decrementButtonId == view.getId()) {
            this.decrementing = true;
            this.handler.post(this.repeatRunnable);
        }
        // Returning true consumes the long press, so no click step is added on release.
        return true;
    }

    /**
     * Sets the value without clamping, without updating previous and without calling
     * onValueChanged.
     */
    public void setCurrent(final double current) {
        this.current = current;
        this.updateEditText();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        this.incrementButton.setEnabled(enabled);
        this.decrementButton.setEnabled(enabled);
        this.editText.setEnabled(enabled);
    }

    public void setFormatter(final ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public void setOnChangeListener(final OnChangeListener onChangeListener) {
    }

    public void setRange(final double min, final double max) {
        this.min = min;
        this.max = max;
        // Resets the value to min without notifying onValueChanged.
        this.current = min;
        this.updateEditText();
    }

    public void setSpeed(final long speed) {
        this.speed = speed;
    }

    public void setStep(final double step) {
        this.step = step;
    }

    /**
     * Clamps to the range and always notifies, even if the value did not change. For example, with
     * max 25, passing 26 stores 25.
     */
    protected void setValue(double max) {
        if (max > this.max) {
            max = this.max;
        }
        else if (max < this.min) {
            max = this.min;
        }
        this.previous = this.current;
        this.current = max;
        this.onValueChanged();
        this.updateEditText();
    }

    public void stopDecrementing() {
        this.decrementing = false;
    }

    public void stopIncrementing() {
        this.incrementing = false;
    }

    protected void updateEditText() {
        if (this.displayValues == null) {
            this.editText.setText((CharSequence)this.formatValue(this.current));
        }
        else {
            // The label index is (current - min) / step truncated to an int; for example, min 0,
            // step 0.5 and current 1.5 give index 3.
            this.editText.setText((CharSequence)this.displayValues[(int)((this.current - this.min) / this.step)]);
        }
        // Keeps the cursor at the end of the new text.
        this.editText.setSelection(this.editText.getText().length());
    }

    static {
        // Formats with one decimal in the default locale, so 3.14 becomes "3.1". The builder is
        // reused and cleared on each call, so calls must not overlap across threads.
        DECIMAL_FORMATTER = new ValueFormatter() {
            final StringBuilder builder = new StringBuilder();
            final Formatter stringFormatter = new Formatter(this.builder);

            @Override
            public String format(final double value) {
                this.builder.delete(0, this.builder.length());
                this.stringFormatter.format("%.1f", new Object[] { value });
                return this.stringFormatter.toString();
            }
        };
        // Truncates toward zero, then pads to at least two digits: 7.9 gives "07", while 123 stays
        // "123".
        INTEGER_FORMATTER = new ValueFormatter() {
            final StringBuilder builder = new StringBuilder();
            final Formatter stringFormatter = new Formatter(this.builder);
            final Object[] args = new Object[1];

            @Override
            public String format(final double value) {
                this.args[0] = (int) value;
                this.builder.delete(0, this.builder.length());
                this.stringFormatter.format("%02d", this.args);
                return this.stringFormatter.toString();
            }
        };
        DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
    }

    public interface OnChangeListener
    {
    }

    /**
     * Accepts only digits and rejects an edit when the full resulting text parses above max. For
     * example, with max 25 and text "2", typing "6" gives 26, which exceeds 25, so the digit is
     * dropped.
     */
    private class NumericKeyFilter extends NumberKeyListener
    {
        @Override
        protected char[] getAcceptedChars() {
            return NumberPicker.DIGITS;
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }

        @Override
        public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
            CharSequence filter = super.filter(source, start, end, dest, dstart, dend);
            // The superclass returns null when it accepts the source unchanged, so the original
            // range is used to build the candidate text.
            if (filter == null) {
                filter = source.subSequence(start, end);
            }
            final String s = "" + dest.subSequence(0, dstart) + (Object)filter + dest.subSequence(dend, dest.length());
            // An empty result is allowed so the user can delete everything; commitEditText later
            // restores the value.
            if ("".equals(s)) {
                return s;
            }
            if (NumberPicker.this.parseValue(s) > NumberPicker.this.max) {
                return "";
            }
            return filter;
        }
    }

    public interface ValueFormatter
    {
        String format(final double value);
    }

    /**
     * With display values, an edit is accepted only when the resulting lowercase text is the
     * prefix of some label; otherwise the input is discarded.
     */
    class ListInputFilter implements InputFilter
    {
        @Override
        public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
            if (NumberPicker.this.displayValues == null) {
                return NumberPicker.this.numberFilter.filter(source, start, end, dest, dstart, dend);
            }
            final String string = String.valueOf(source.subSequence(start, end));
            final String lowerCase = String.valueOf("" + dest.subSequence(0, dstart) + string + dest.subSequence(dend, dest.length())).toLowerCase();
            final String[] values = NumberPicker.this.displayValues;
            for (String value : values) {
                if (value.toLowerCase().startsWith(lowerCase)) {
                    return string;
                }
            }
            return "";
        }
    }
}
