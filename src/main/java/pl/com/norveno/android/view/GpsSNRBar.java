/*
 * Horizontal bar that shows a signal-to-noise value, filled from the left in proportion to snr
 * over MAX_SNR and coloured by strength band. setSnr stores the clamped value and invalidates, and
 * onDraw reads it.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;

public class GpsSNRBar extends View {
	
	//TODO move to resources
	private static final float MAX_SNR = 60;
	
	private int snr;
	private Paint goodSignalPaint;
	private Paint mediumGoodSignalPaint;
	private Paint mediumLowSignalPaint;
	private Paint lowSignalPaint;
	
	public GpsSNRBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepare();
	}

	public GpsSNRBar(Context context) {
		super(context);
		prepare();
	}

	private void prepare(){
		this.goodSignalPaint = new Paint();
		this.goodSignalPaint.setAntiAlias(true);
		this.goodSignalPaint.setColor(getResources().getColor(R.color.good_signal_color));
		this.goodSignalPaint.setStyle(Style.FILL);
		
		this.mediumGoodSignalPaint = new Paint();
		this.mediumGoodSignalPaint.setAntiAlias(true);
		this.mediumGoodSignalPaint.setColor(getResources().getColor(R.color.medium_good_singal_color));
		this.mediumGoodSignalPaint.setStyle(Style.FILL);
		
		this.mediumLowSignalPaint = new Paint();
		this.mediumLowSignalPaint.setAntiAlias(true);
		this.mediumLowSignalPaint.setColor(getResources().getColor(R.color.medium_low_signal_color));
		this.mediumLowSignalPaint.setStyle(Style.FILL);
		
		this.lowSignalPaint = new Paint();
		this.lowSignalPaint.setAntiAlias(true);
		this.lowSignalPaint.setColor(getResources().getColor(R.color.low_signal_color));
		this.lowSignalPaint.setStyle(Style.FILL);
	}
	
	/**
	 * Bands: below 8 is low, 8 to under 16 is medium-low, 16 to under 25 is medium-good, and 25
	 * and above is good.
	 */
	private Paint getPaintForSnr(float snr){
		if(snr < 8){
			return lowSignalPaint;
		}else if(snr < 16){
			return mediumLowSignalPaint;
		}else if(snr < 25){
			return mediumGoodSignalPaint;
		}else{
			return goodSignalPaint;
		}
	}
	
	/**
	 * Values above MAX_SNR are clamped to 60 so the bar stops at the view width; invalidate must
	 * run on the UI thread.
	 */
	public void setSnr(int newSnr){
		this.snr = Math.round((newSnr > MAX_SNR ? MAX_SNR : newSnr));
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// For snr 30 on a canvas 300 px wide, the ratio is 0.5, so the bar fills 150 px with the
		// good-signal paint.
		float widthRatio = (Float.valueOf(snr) / MAX_SNR);
	
		float right = canvas.getWidth() * widthRatio;
		Paint paint = getPaintForSnr(snr);
		
		canvas.drawRect(0, 0, right, canvas.getHeight(), paint);
	}
}
