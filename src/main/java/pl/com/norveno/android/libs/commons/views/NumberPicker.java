/*
 * A numeric stepper built from an inflated layout with plus and minus buttons around an editable
 * text field. pickerValue holds the value, and setCurrentPickerValue writes it back to the text.
 * getEditedValue reads the text into pickerValue before each button step and in getPickedValue, so
 * typed input is not lost. Every stepped or typed value passes through getProperValue, which keeps
 * it inside minValue to maxValue by wrapping or by keeping the last value.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class NumberPicker extends LinearLayout {

	private int initValue;
	private int minValue;
	private int maxValue;
	private int pickerValue;

	private boolean wrapSelector = false;
	private boolean manualEdit = true;

	private Button plusButton, minusButton;
	private EditText pickerEditValue;

	public boolean isWrapSelector() {
		return wrapSelector;
	}

	public void setWrapSelector(boolean wrapSelector) {
		this.wrapSelector = wrapSelector;
		refreshView();
	}

	public boolean isManualEditEnabled() {
		return manualEdit;
	}

	public void setManualEditEnabled(boolean manualEdit) {
		this.manualEdit = manualEdit;
		pickerEditValue.setEnabled(manualEdit);
		refreshView();
	}

	public int getPickedValue() {
		getEditedValue();
		return pickerValue;
	}
	/**
	 * Sets the value and the text exactly as given, without passing the value through
	 * getProperValue.
	 */
	public void setInitValue(int initValue) {
		this.initValue = initValue;
		this.pickerValue = this.initValue;
		pickerEditValue.setText(String.valueOf(this.initValue));
		refreshView();
	}

	public int getMinValue() {
		return minValue;
	}

	/**
	 * The current value is left as it is; the new bound takes effect from the next step or edit.
	 */
	public void setMinValue(int minValue) {
		this.minValue = minValue;
		refreshView();
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		refreshView();
	}

	private void setCurrentPickerValue(int value) {
		this.pickerValue = value;
		pickerEditValue.setText(String.valueOf(pickerValue));
		refreshView();
	}

	private void refreshView() {
		invalidate();
		requestLayout();
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Attaching the layout to this view must happen before the findViewById calls below, which
		// look up the buttons and the field inside the inflated layout.
		inflater.inflate(R.layout.number_picker, this, true);

		OnAnyClickListener listener = new OnAnyClickListener();
		plusButton = findViewById(R.id.numberPicker_plus);
		plusButton.setOnClickListener(listener);

		minusButton = findViewById(R.id.numberPicker_minus);
		minusButton.setOnClickListener(listener);

		pickerEditValue = findViewById(R.id.numberPicker_picked_number);

		LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(layoutParams);

		// Missing attributes fall back to 0, 0 and 100 for the init, min and max values, with no
		// wrapping and manual edit on. setManualEditEnabled needs pickerEditValue, which is found
		// above.
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.NumberPicker, 0, 0);
		try {
			initValue = a.getInteger(R.styleable.NumberPicker_initValue, 0);
			minValue = a.getInteger(R.styleable.NumberPicker_minValue, 0);
			maxValue = a.getInteger(R.styleable.NumberPicker_maxValue, 100);
			wrapSelector = a.getBoolean(R.styleable.NumberPicker_wrapSelector, false);
			// manualEdit is stored here and applied to the text field.
			setManualEditEnabled(a.getBoolean(R.styleable.NumberPicker_manualEdit, true));
		} finally {
			a.recycle();
		}

		// Runs after the attributes are read so that initValue shows in the field; the value is
		// not checked against the range.
		setCurrentPickerValue(initValue);
	}

	/**
	 * With minValue 0 and maxValue 10, an input of 11 gives 0 with wrapping and the current
	 * pickerValue without it. An input of -1 gives 10 with wrapping and pickerValue without it.
	 * Values inside the range pass unchanged.
	 */
	private int getProperValue(int checkedValue) {

		int returnedValue = 0;

		if (checkedValue <= maxValue && checkedValue >= minValue) {
			returnedValue = checkedValue;
		} else if (checkedValue > maxValue) {
			if (wrapSelector)
				returnedValue = minValue;
			else
				// leave last value
				returnedValue = pickerValue;
		} else {

			if (wrapSelector)
				returnedValue = maxValue;
			else
				// leave last value
				returnedValue = pickerValue;
		}
		return returnedValue;
	}

	private void getEditedValue() {
		String valueString = pickerEditValue.getText().toString();
		if (!StringUtils.isNullOrEmpty(valueString)) {
			// Text that is not an integer or is out of int range restores the last value;
			// empty text is ignored and leaves pickerValue as it was.
			int value;
			try {
				value = getProperValue(Integer.valueOf(valueString));
			} catch (NumberFormatException e) {
				value = pickerValue;
			}
			// Rewriting the text also normalizes it; for example, 007 becomes 7.
			setCurrentPickerValue(value);
		}
	}

	private class OnAnyClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The typed text is read first, so a click steps from the edited number rather than
			// from the last stored one.
			getEditedValue();

			if (v == plusButton) {
				incrementValue();
			} else if (v == minusButton) {
				decrementValue();
			}
		}

		private void incrementValue() {
			// At Integer.MAX_VALUE the sum wraps to Integer.MIN_VALUE, which then lands in the
			// below-minimum branch of getProperValue.
			int value = pickerValue + 1;
			int properValue = getProperValue(value);
			setCurrentPickerValue(properValue);
		}

		private void decrementValue() {
			int value = pickerValue - 1;
			int properValue = getProperValue(value);
			setCurrentPickerValue(properValue);
		}

	}

}
