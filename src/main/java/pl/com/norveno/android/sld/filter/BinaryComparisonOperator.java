package pl.com.norveno.android.sld.filter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one property name and one value compared in a filter; the subclass type alone chooses the
 * SQL operator in FilterExpression.getFilterExpression.
 */
public class BinaryComparisonOperator implements Parcelable {
	public static final Parcelable.Creator<BinaryComparisonOperator> CREATOR = new Parcelable.Creator<BinaryComparisonOperator>(){

		@Override
		public BinaryComparisonOperator createFromParcel(Parcel source) {
			BinaryComparisonOperator operator;
			try {
				operator = (BinaryComparisonOperator) Class.forName(source.readString()).newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			operator.setPropertyName(source.readString());
			operator.setPropertyValue(source.readString());
			return operator;
		}

		@Override
		public BinaryComparisonOperator[] newArray(int size) {
			return new BinaryComparisonOperator[size];
		}
		
	};

	private String propertyName;
	
	private String propertyValue;

	/**
	 * @return the propertyName
	 */
	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * @param propertyName the propertyName to set
	 */
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	/**
	 * @return the propertyValue
	 */
	public String getPropertyValue() {
		return propertyValue;
	}

	/**
	 * @param propertyValue the propertyValue to set
	 */
	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	protected BinaryComparisonOperator() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The subclass name is written first, then name and value; CREATOR reads them back in that
		// order, so both must change together.
		dest.writeString(getClass().getName());
		dest.writeString(this.propertyName);
		dest.writeString(this.propertyValue);
	}
}
