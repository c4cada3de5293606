/*
 * Loading overlay with a progress indicator, a message and an optional cancel button, inflated
 * from a layout into this RelativeLayout. The showCancelButton XML attribute, true by default,
 * hides the button and its separator when false.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;

public class LoadingScreenView extends RelativeLayout {
	
	private View progressBar;
	private View cancelButton;
	private TextView messageView;
	private boolean showCancelButton = true;
	
	public LoadingScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_loading_screen, this);
		progressBar = findViewById(R.id.loading_bar);
		cancelButton = findViewById(R.id.cancel);
		messageView = findViewById(R.id.message);
		
		// read showCancelButton attribute
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LoadingScreenView, 0, 0);
		// The TypedArray is recycled in finally, so it is released even if reading throws.
		try {
			this.showCancelButton = attributes.getBoolean(R.styleable.LoadingScreenView_showCancelButton, true);
		} finally {
			attributes.recycle();
		}
		
		if (!this.showCancelButton) {
			this.cancelButton.setVisibility(GONE);
			findViewById(R.id.cancel_button_separator).setVisibility(GONE);
		}
	}
	
	public void setMessage(String message){
		progressBar.setVisibility(VISIBLE);
		messageView.setText(message);
	}
	
	public void setMessageNoProgress(String message){
		// INVISIBLE rather than GONE keeps the indicator's layout space.
		progressBar.setVisibility(INVISIBLE);
		messageView.setText(message);
	}
	
	/**
	 * Listeners go to the cancel button, not to this view itself, so clicks elsewhere on the
	 * overlay do not reach them.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener){
		cancelButton.setOnClickListener(listener);
	}
}
