/*
 * A mutable line style of width, dash pattern, opacity, cap, join and an optional color, which can
 * be copied and passed through an Android Parcel. Both the no-argument constructor and the copy
 * constructor produce a stroke with a non-null dash array, and the setters keep it that way.
 * writeToParcel and the Parcel constructor must move the fields in the same order.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class Stroke implements Parcelable, Cloneable {

	private float strokeWidth;
	private float[] strokeDashArray;
	private int strokeOpacity;
	/**
	 * These initializers matter to the Parcel constructor, which keeps them when a stored cap or
	 * join name is null.
	 */
	private Paint.Cap strokeCapType = defaultStrokeCapType;
	private Paint.Join strokeJoinType = defaultStrokeJoinType;
	/**
	 * Integer rather than int, so null can mean no color set.
	 */
	private Integer strokeColor;

	/**
	 * Its second entry is zero, which makes isSolidLine true for a default stroke. Each assignment
	 * in this class clones it, so no instance shares the public array.
	 */
	public static final float[] defaultStrokeDashArray = new float[] { 1f, 0f };
	public static final Paint.Cap defaultStrokeCapType = Paint.Cap.BUTT;
	public static final Paint.Join defaultStrokeJoinType = Paint.Join.MITER;

	private static final String defaultColor = "#000000";
	private static final int defaultOpacity = 255;
	private static final float defaultWidth = 1f;

	public Stroke() {
		strokeWidth = defaultWidth;
		strokeDashArray = defaultStrokeDashArray.clone();
		strokeOpacity = defaultOpacity;
		strokeCapType = defaultStrokeCapType;
		strokeJoinType = defaultStrokeJoinType;
		setStrokeColor(defaultColor);
	}

	/**
	 * The dash array is cloned, and the other fields are primitives, an immutable Integer or enum
	 * values, so the copy changes independently of the source.
	 */
	public Stroke(Stroke cpy) {
		strokeColor = cpy.strokeColor;
		strokeWidth = cpy.strokeWidth;
		strokeDashArray = cpy.strokeDashArray.clone();
		strokeOpacity = cpy.strokeOpacity;
		strokeCapType = cpy.strokeCapType;
		strokeJoinType = cpy.strokeJoinType;
	}

	@Override
	public Stroke clone() {
		return new Stroke(this);
	}

	public void setStrokeCapType(String strokeCapType) {
		// The name is upper-cased with Locale.ENGLISH so device locale cannot change it, e.g.
		// "round" becomes ROUND; an unknown name throws IllegalArgumentException and null throws
		// NullPointerException.
		switch (Paint.Cap.valueOf(strokeCapType.toUpperCase(Locale.ENGLISH))) {
		case BUTT:
			this.strokeCapType = Paint.Cap.BUTT;
			break;
		case ROUND:
			this.strokeCapType = Paint.Cap.ROUND;
			break;
		case SQUARE:
			this.strokeCapType = Paint.Cap.SQUARE;
			break;
		default:
			break;
		}
	}

	public Paint.Cap getStrokeCapType() {
		return strokeCapType;
	}

	public void setStrokeJoinType(String strokeJoinType) {
		switch (Paint.Join.valueOf(strokeJoinType.toUpperCase(Locale.ENGLISH))) {
		case BEVEL:
			this.strokeJoinType = Paint.Join.BEVEL;
			break;
		case MITER:
			this.strokeJoinType = Paint.Join.MITER;
			break;
		case ROUND:
			this.strokeJoinType = Paint.Join.ROUND;
			break;
		default:
			break;
		}
	}

	public Paint.Join getStrokeJoinType() {
		return strokeJoinType;
	}

	/**
	 * No range check is made; the default is 255.
	 */
	public void setStrokeOpacity(int strokeOpacity) {
		if (this.strokeOpacity != strokeOpacity) {
			this.strokeOpacity = strokeOpacity;
		}
	}

	public int getStrokeOpacity() {
		return strokeOpacity;
	}

	public void setStrokeColor(String strokeColor) {
		Integer newColor;
		// A null or empty string clears the color to null; any other string goes to
		// Color.parseColor, which throws IllegalArgumentException when it cannot parse it.
		if (StringUtils.isNullOrEmpty(strokeColor)) {
			newColor = null;
		} else {
			newColor = Color.parseColor(strokeColor);
		}
		if (!NumberUtils.equals(this.strokeColor,newColor))  {
			this.strokeColor = newColor;
		}
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public Integer getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeWidth(float strokeWidth) {
		if (this.strokeWidth != strokeWidth) {
			this.strokeWidth = strokeWidth;
		}
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeDashArray(float[] strokeDashArray) {
		// Null resets to the default pattern, and a given array is cloned so later changes by the
		// caller do not reach this stroke.
		if (strokeDashArray != null) {
			this.strokeDashArray = strokeDashArray.clone();
		} else {
			this.strokeDashArray = defaultStrokeDashArray.clone();
		}
	}

	public boolean isSolidLine() {
		// A pattern counts as solid when its second entry is zero: {1, 0} is solid, {4, 2} is
		// dashed, and a one-entry array is not solid.
		return strokeDashArray != null && strokeDashArray.length > 1 && strokeDashArray[1] == 0;
	}

	/**
	 * Returns the internal array itself, so writing to it changes this stroke.
	 */
	public float[] getStrokeDashArray() {
		return strokeDashArray;
	}

	public static final Parcelable.Creator<Stroke> CREATOR = new Parcelable.Creator<Stroke>() {
		@Override
		public Stroke createFromParcel(Parcel in) {
			return new Stroke(in);
		}

		@Override
		public Stroke[] newArray(int size) {
			return new Stroke[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The color is written as a nullable value, so an unset color is kept as null.
		out.writeValue(strokeColor);
		out.writeFloat(strokeWidth);
		// A null dash array is written as the default, so a stroke read back from a parcel always
		// has one.
		if (strokeDashArray != null) {
			out.writeFloatArray(strokeDashArray);
		} else {
			out.writeFloatArray(defaultStrokeDashArray);
		}
		out.writeInt(strokeOpacity);
		// Enum names are written so the Parcel constructor can turn them back with valueOf.
		out.writeString(strokeCapType.toString());
		out.writeString(strokeJoinType.toString());
	}

	/**
	 * Reads the fields in the same order writeToParcel wrote them: color, width, dash array,
	 * opacity, cap, join.
	 */
	public Stroke(Parcel in) {
		strokeColor = (Integer) in.readValue(Integer.class.getClassLoader());
		strokeWidth = in.readFloat();
		strokeDashArray = in.createFloatArray();
		strokeOpacity = in.readInt();
		String name = in.readString();
		if (name != null) {
			strokeCapType = Paint.Cap.valueOf(name);
		}
		name = in.readString();
		if (name != null) {
			strokeJoinType = Paint.Join.valueOf(name);
		}
	}
}
