/*
 * A text field that holds a time of day and opens a TimePickerDialog when tapped. Each time the
 * dialog opens, it starts at the time already in the text, or at the current time. The chosen time
 * comes back through onTimeSet as zero-padded 24h text and goes through setTime. On a 24h device
 * setTime keeps that text as it is; otherwise it rewrites it as uppercase 12h text. A clear icon
 * appears while there is text, and getTimeIn24 converts the shown text back to 24h form.
 */
package pl.com.norveno.android.libs.commons.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * TextView providing methods for setting time. Supports 12h and 24h formats.
 */
public class TimePickerField extends TextView implements TimePickerDialog.OnTimeSetListener {


	/**
	 * Every constructor creates this. It is drawn at the right end while the text is non-empty,
	 * and touches within its intrinsic width from the right padding clear the field.
	 */
	protected Drawable clearDrawable;
	/**
	 * Only the two-argument constructor creates a dialog here. showTimePicker replaces it with a
	 * new dialog each time it opens one.
	 */
	private TimePickerDialog timePickerDialog;


    private String PATTERN_24 = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
    /**
     * Hours 1 to 12 followed by an am/pm suffix; (?i) makes the suffix match in either case.
     */
    private String PATTERN_12 = "(1[012]|[1-9]):[0-5][0-9](\\\\s)?(?i)(am|pm)";

    /**
     * If true, time set to field immediately after creating
     */
    private boolean setNow = false;


	public TimePickerField(Context context) {
		super(context);
		createDrawable();
	}

	/**
	 * This is the only constructor that makes the field non-focusable and sets the time input
	 * type, so text can't be typed in directly.
	 */
	public TimePickerField(Context context, AttributeSet attrs) {
		super(context, attrs);

        timePickerDialog = new TimePickerDialog(getContext(), this, 1 , 1, DateFormat.is24HourFormat(getContext()));

		setInputType(InputType.TYPE_DATETIME_VARIATION_TIME);
		setFocusable(false);
		createDrawable();
	
		readAttributes(context, attrs);
		
	}

	public TimePickerField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createDrawable();
		
		readAttributes(context, attrs);
	}

	
	private void readAttributes(Context context, AttributeSet attrs)
	{
	
        // The TypedArray is recycled in finally so it is released even if reading the attribute
        // throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimePickerField, 0, 0);

        try {
            setNow = a.getBoolean(R.styleable.TimePickerField_setTimeNow, false);
        } finally {
            a.recycle();
        }
	
        // With setTimeNow set, the field starts filled with the current time, formatted by the
        // pattern that matches the device's 12h/24h setting.
        if(setNow)
        {
        	SimpleDateFormat sdf;
        	if(DateFormat.is24HourFormat(context))
        	{
        		sdf = new SimpleDateFormat(context.getString(R.string.time_24h_format));
        	}
        	else
        	{
        		sdf = new SimpleDateFormat(context.getString(R.string.time_12h_format));
        	}
        	
            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            
            // The formatted text still goes through setTime, which on a 12h device parses it again
            // and uppercases it.
            setTime(sdf.format(date));
        }
	}

	private void createDrawable() {

		 clearDrawable = getResources().getDrawable( R.drawable.ic_clear );
		 // The icon's transparency comes from an integer resource rather than being fixed in code.
		 clearDrawable.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
	
		    int buttonSize = (int) getResources().getDimension(R.dimen.button_size_drop_down);
		    // setCompoundDrawables draws within the drawable's own bounds, so a square of the
		    // drop-down button size is set before use.
		    clearDrawable.setBounds( 0, 0, buttonSize, buttonSize );
		
	}

	
	  @Override
	    public boolean onTouchEvent( MotionEvent event )
	    {
	        // A touch right of width minus right padding minus the icon width clears the text and
	        // removes the icon. No picker opens for it.
	        if( event.getX() > this.getWidth() - this.getPaddingRight() - clearDrawable.getIntrinsicWidth() ) {
	            this.setText("");
	            this.setCompoundDrawables(null, null, null, null);
	            return super.onTouchEvent(event);
	        }
	        // Only ACTION_DOWN opens the picker, so the later events of the same gesture don't
	        // open it again.
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
           
	            showTimePicker();
	           
	        }
	        return super.onTouchEvent(event);
	    }


	@Override
	protected void onTextChanged( CharSequence text, int start, int before, int count )
	{
		// The clear icon is shown only while the text is non-empty.
		setCompoundDrawables(null, null, getText().toString().equals("") ? null : clearDrawable, null);
		super.onTextChanged(text, start, before, count);
	}

	
	protected void showTimePicker()
	{
		// This check stops a second dialog from opening while one is already on screen.
		if(timePickerDialog == null || !timePickerDialog.isShowing())
		{
			Calendar c = Calendar.getInstance();
			
			int hour = -1, minute = -1;
		
			String time = getText().toString();
			if(!StringUtils.isNullOrEmpty(time))
			{
				try {
					if(time.matches(PATTERN_24))
					{
						SimpleDateFormat sdf24 = new SimpleDateFormat(get24hFormat());
						c.setTime(sdf24.parse(time));
						hour = c.get(Calendar.HOUR_OF_DAY);
						minute = c.get(Calendar.MINUTE);
					}
					else if(time.matches(PATTERN_12))
					{
						SimpleDateFormat sdf12 = new SimpleDateFormat(get12hFormat());
						// Whitespace is stripped first, so "2:05 PM" is parsed as "2:05PM" using
						// the 12h format resource.
						c.setTime(sdf12.parse(time.replaceAll("\\s+","")));
						hour = c.get(Calendar.HOUR_OF_DAY);
						minute = c.get(Calendar.MINUTE);
					}

				} catch (ParseException e) {
					 
					// If the text matched a pattern but failed to parse, the dialog opens at the
					// current time instead.
					c = Calendar.getInstance();
					hour = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
				}
			}
			else
			{
				
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
			}
			
			
			// A new dialog is built each time so it opens at the parsed time and follows the
			// device's current 12h/24h setting.
			timePickerDialog = new TimePickerDialog(getContext(), this, hour , minute, DateFormat.is24HourFormat(getContext()));
			
			timePickerDialog.show();
		}
	}


	/**
	 * Set time; either in 12h or 24h format
	 */
	public void setTime(String time)
	{
		// Null or empty input leaves the current text unchanged.
		if(StringUtils.isNullOrEmpty(time)) return;
		
			try
			{
				
				
				// On a 24h device the input is stored verbatim, without validation.
				if(DateFormat.is24HourFormat(getContext()))
				{
					setText(time);
				}
				else if(time.replaceAll("\\s+","").matches(PATTERN_12))
				{
					SimpleDateFormat sdf12 = new SimpleDateFormat(get12hFormat());
					setText(sdf12.format(sdf12.parse(time.replaceAll("\\s+",""))).toUpperCase(Locale.ENGLISH));
				}
				else
				{
					// Other input is treated as 24h text, for example "14:05" from onTimeSet, and
					// converted by to12. If it fails to parse, the catch leaves the text as it
					// was.
					String t12 = to12(time);
					setText(t12);
				}
				
			}
			catch(ParseException e)
			{
				e.printStackTrace();
			}

	}
	
	
	/**
	 * Get time in 24h format
	 */
	public String getTimeIn24()
	{
		String time = getText().toString();
		if(!StringUtils.isNullOrEmpty(time))
		{
			try {
				// Text that matches neither pattern falls through to the empty-string result.
				if(time.matches(PATTERN_24))
				{
					return time;
				}
				else if(time.matches(PATTERN_12))
				{
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat sdf12 = new SimpleDateFormat(get12hFormat());
					calendar.setTime(sdf12.parse(time.replaceAll("\\s+","")));
					// Zero-padded like the text made by onTimeSet: 2:05 PM gives "14:05".
					return String.format(Locale.ENGLISH, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
				}
			
			} catch (ParseException e) {
				e.printStackTrace();
				return "";
			}
			

		}
		return "";
	}
	

	
	private String get12hFormat()
	{
		return getContext().getString(R.string.time_12h_format);
	}
	

	private String get24hFormat()
	{
		return getContext().getString(R.string.time_24h_format);
	}
	

	
    /**
     * Parses with the 24h format resource and reformats with the 12h one, uppercasing in an
     * English locale so the am/pm marker comes out in capitals.
     */
    private String to12(String from24to12) throws ParseException {
        final SimpleDateFormat sdf24 = new SimpleDateFormat(get24hFormat());
        final Date date = sdf24.parse(from24to12);
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return new SimpleDateFormat(get12hFormat()).format(date).toUpperCase(Locale.ENGLISH);
    }


	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		
		// Both parts are padded to two digits: hour 9, minute 5 gives "09:05".
		String hours =    hourOfDay < 10 ? "0"+ String.valueOf(hourOfDay)     : String.valueOf(hourOfDay);
        String minutes  = minute < 10 ?     "0"+ String.valueOf(minute)  : String.valueOf(minute);
    
        String time = hours + ":" + minutes;
    
        setTime(time);

	}
	
	
}
