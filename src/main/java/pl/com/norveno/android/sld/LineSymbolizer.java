/*
 * A line style for a scale range. It keeps a Stroke and turns it into an Android Paint on first
 * use, caching the paint until a stroke setter clears it. A paint given through setStrokePaint is
 * returned as it is until such a reset. The Parcel holds the base fields and then the stroke,
 * never the paint.
 */
package pl.com.norveno.android.sld;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class LineSymbolizer extends BaseSymbolizer {
	private Stroke stroke;
	private Paint lineStrokePaint = null;

	public LineSymbolizer(String sldName, float minScale, float maxScale) {
		super(sldName, minScale, maxScale);
	}

	public LineSymbolizer(Parcel in) {
		super(in);
		// Read after the base fields, matching writeToParcel.
		this.stroke = in.readParcelable(Stroke.class.getClassLoader());
	}

	public void setStroke(Stroke stroke) {
		resetLineStrokePaint();
		this.stroke = stroke;
	}

	public void setStrokePaint(Paint strokePaint) {
		this.lineStrokePaint = strokePaint;
	}
	
	public Paint getLineStrokePaint() {
		// A null result from createLineStrokePaint is not cached, so each later call tries the
		// build again.
		if (lineStrokePaint != null) {
			return lineStrokePaint;
		}
		return (lineStrokePaint = createLineStrokePaint());
	}
	
	public void setStrokeColor(int color) {
		// The stroke setters do nothing until setStroke has supplied a stroke.
		if(stroke != null) {
			stroke.setStrokeColor(color);
			resetLineStrokePaint();
		}
	}

	public void setStrokeWidth(int width) {
		if(stroke != null) {
			// The cached paint is reset here, so the next paint is built with the new width.
			stroke.setStrokeWidth(width);
			resetLineStrokePaint();
		}
	}

	public void setStrokeDashArray(float[] strokeDashArray) {
		if(stroke != null) {
			// The cached paint is reset here, so the next paint is built with the new dash
			// pattern.
			resetLineStrokePaint();
			stroke.setStrokeDashArray(strokeDashArray);			
		}
	}

	private Paint createLineStrokePaint() {
		if(stroke == null) {
			Log.e("LineSymbolizer", "Stroke is null!");
			return null;
		}
		
		// A stroke without a color yields null rather than a paint.
		if(stroke.getStrokeColor() == null) {
			return null;
		} else {
			Paint p = new Paint();
			p.setAntiAlias(true);
			
			p.setColor(stroke.getStrokeColor());
			p.setStyle(Paint.Style.STROKE);
			
			p.setStrokeWidth(stroke.getStrokeWidth());
			p.setStrokeCap(stroke.getStrokeCapType());
			p.setStrokeJoin(stroke.getStrokeJoinType());
			// The dash array is applied on every build, with phase 0.
			p.setPathEffect(new DashPathEffect(stroke.getStrokeDashArray(), 0));
			// setAlpha comes after setColor, so the stroke opacity replaces the color's own alpha:
			// color 0x80FF0000 with opacity 255 draws fully opaque red.
			p.setAlpha(stroke.getStrokeOpacity());
			
			return p;
		}
	}

	private void resetLineStrokePaint() {
		lineStrokePaint = null;
	}

	public Stroke getStroke(){
		return stroke;
		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(this.stroke, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<LineSymbolizer> CREATOR = new Parcelable.Creator<LineSymbolizer>() {
        public LineSymbolizer createFromParcel(Parcel in) {
            return new LineSymbolizer(in);
        }

        public LineSymbolizer[] newArray(int size) {
            return new LineSymbolizer[size];
        }
    };
}
