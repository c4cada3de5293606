/*
 * TextView that holds a year, a zero-based month and a day, shows them formatted with
 * R.string.date_format, and opens a date dialog when pressed. Every constructor sets the fields to
 * today and builds one FixedDatePickerDialog, which is reused. showDatePicker loads the stored
 * date into it, and the dialog's onDateSet stores the choice, rewrites the text and notifies the
 * optional OnDateSetListener. Unless withOutClearControl is set, a clear icon shows while text is
 * present, and touching it empties the text but leaves the stored date unchanged.
 */
package pl.com.norveno.android.libs.commons.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

import pl.com.norveno.android.libs.commons.R;

/**
 * TextView that, when clicked, opens a date picker dialog.
 */
public class DatePicker extends TextView implements DatePickerDialog.OnDateSetListener {
    /**
     * Month uses Calendar's zero-based numbering, which the dialog and GregorianCalendar in
     * updateText both expect.
     */
    protected int year;
    protected int month;
    protected int day;
    /**
     * Created only by the constructors that take attributes. With the context-only constructor it
     * stays null, so no clear icon ever appears.
     */
    protected Drawable x;

    protected OnDateSetListener onDateSetListener = null;
    /**
     * The dialog's onStart reads this each time it opens, so setYearOnly takes effect the next
     * time it is shown.
     */
    private boolean yearOnly = false;
    /**
     * Set only by the four-argument constructor. When true, onTextChanged and onTouchEvent ignore
     * the clear icon completely.
     */
    private boolean withOutClearControl = false;
    private boolean setNow = false;
    /**
     * Created by every constructor with today's date; showDatePicker relies on it being set.
     */
    FixedDatePickerDialog datePickerDialog;

    public static final String YEAR_ONLY_KEY = "yearOnlyKey";

    public DatePicker(Context context) {
        super(context);
        setToday();
        datePickerDialog = new FixedDatePickerDialog(getContext(), this, year, month, day);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
        setFocusable(false);
        setToday();
        datePickerDialog = new FixedDatePickerDialog(getContext(), this, year, month, day);

        createDrawable();
        readAttributes(context, attrs);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setToday();
        datePickerDialog = new FixedDatePickerDialog(getContext(), this, year, month, day);
        createDrawable();
        readAttributes(context, attrs);
    }

    public DatePicker(Context context, AttributeSet attrs, boolean withOutClearControl) {
        super(context, attrs);
        this.withOutClearControl = withOutClearControl;

        setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
        setFocusable(false);
        setToday();
        datePickerDialog = new FixedDatePickerDialog(getContext(), this, year, month, day);

        createDrawable();
        readAttributes(context, attrs);
    }

    public void setYearOnly(boolean yearOnly) {
        this.yearOnly = yearOnly;
    }

    public OnDateSetListener getOnDateSetListener() {
        return onDateSetListener;
    }

    public void setOnDateSetListener(OnDateSetListener onDateSetListener) {
        this.onDateSetListener = onDateSetListener;
    }

    private void createDrawable() {
        x = getResources().getDrawable(R.drawable.ic_clear);
        x.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
        x.setBounds(0, 0, (int) getResources().getDimension(R.dimen.button_size_drop_down),
                (int) getResources().getDimension(R.dimen.button_size_drop_down));
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // The TypedArray is recycled in finally, so it is released even if reading the attribute
        // throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DatePicker, 0, 0);

        try {
            setNow = typedArray.getBoolean(R.styleable.DatePicker_setDateNow, false);
        } finally {
            typedArray.recycle();
        }

        // With setDateNow, today's date appears as text at once. Otherwise the field starts empty
        // even though the fields already hold today.
        if(setNow){
            Calendar cal = Calendar.getInstance();
            setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            updateText();
        }

    }

    public void setDate(final int year, final int month, final int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // getTotalPaddingRight includes the compound icon, so this clears on any action, not only
        // a press, past that band. Example: width 300 and total right padding 64 clear for x above
        // 236. Other presses open the dialog, and super always receives the event afterwards.
        if (!withOutClearControl && getCompoundDrawables()[2] != null && event.getX() > (getWidth() - getTotalPaddingRight())) {
            setText("");
            setCompoundDrawables(null, null, null, null);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showDatePicker();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Shows the clear icon exactly when the text is non-empty.
        if (!withOutClearControl)
            setCompoundDrawables(null, null, getText().toString().equals("") ? null : x, null);
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    public void setToday() {
        Calendar cal = Calendar.getInstance();
        setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    protected void showDatePicker() {
        // The guard stops repeated presses from reopening a dialog already on screen. updateDate
        // is needed because the dialog was built with the date from construction time.
        if (!datePickerDialog.isShowing()) {
            datePickerDialog.updateDate(year, month, day);
            datePickerDialog.show();
        }
    }

    @Override
    public void onDateSet(android.widget.DatePicker datePicker, int year, int month, int day) {
        // The date is stored first because updateText formats from the fields. The listener runs
        // last, when the text already shows the chosen date.
        setDate(year, month, day);
        updateText();
        this.clearFocus();

        if (onDateSetListener != null) {
            onDateSetListener.onDateSet(this, year, month, day);
        }
    }

    public void updateText() {
        // GregorianCalendar accepts the zero-based month as stored, so no adjustment is needed.
        Calendar cal = new GregorianCalendar(year, month, day);
        this.setText(DateFormat.format(getResources().getString(R.string.date_format), cal.getTime()));
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

    }

    public static interface OnDateSetListener {
        public void onDateSet(DatePicker dialog, int year, int month, int day);
    }

    /**
     * Declared as an inner class so that onStart can read the enclosing view's yearOnly flag.
     */
    public class FixedDatePickerDialog extends DatePickerDialog {
        private final String TAG = FixedDatePickerDialog.class.getSimpleName();

        public FixedDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener callBack, int year,
                                     int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        protected void onStop() {
            // Intentionally does not call super.onStop().
        }

        @Override
        protected void onStart() {

            if (yearOnly) {

                // Get the months and days.
                // Use the views' visibility as the method to skip them.

                android.widget.DatePicker dp = getDatePicker();
                dp.setCalendarViewShown(false);

                try {
                    // getDeclaredFields lists only the fields declared on the runtime class
                    // itself. A listed name that the class does not declare is simply not found,
                    // and nothing happens for it.
                    Field f[] = getDatePicker().getClass().getDeclaredFields();

                    for (Field field : f) {
                        if (field.getName().equals("mDayPicker")
                                || field.getName().equals("mDaySpinner")
                                || field.getName().equals("mMonthPicker")
                                || field.getName().equals("mMonthSpinner")) {

                            field.setAccessible(true);
                            // Each matching field is made accessible and its view is set to GONE,
                            // so only the year selector stays visible.
                            Object dayPicker = field.get(getDatePicker());
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                } catch (SecurityException ex) {
                    // Reflection failures are only logged, and the dialog still opens, possibly
                    // with month and day still visible.
                    Log.e(TAG, ex.getMessage());
                } catch (IllegalArgumentException ex) {
                    Log.e(TAG, ex.getMessage());
                } catch (IllegalAccessException ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }

            // In both modes, super.onStart runs only after any hiding is done.
            super.onStart();

        }
    }
}
