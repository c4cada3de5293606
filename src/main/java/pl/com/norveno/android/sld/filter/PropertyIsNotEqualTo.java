package pl.com.norveno.android.sld.filter;

/**
 * Marker type: FilterExpression renders it with "is not" on trimmed values, and isNotEqualToFilter
 * reports true for it.
 */
public class PropertyIsNotEqualTo extends BinaryComparisonOperator {
	
	/* (non-Javadoc)
	 * @see pl.com.norveno.android.sld.filter.BinaryComparisonOperator#getPropertyName()
	 */
	public String getPropertyName() {
		return super.getPropertyName();
	}

	/* (non-Javadoc)
	 * @see pl.com.norveno.android.sld.filter.BinaryComparisonOperator#setPropertyName(java.lang.String)
	 */
	public void setPropertyName(String propertyName) {
		super.setPropertyName(propertyName);
	}

	/* (non-Javadoc)
	 * @see pl.com.norveno.android.sld.filter.BinaryComparisonOperator#getPropertyValue()
	 */
	public String getPropertyValue() {
		return super.getPropertyValue();
	}

	/* (non-Javadoc)
	 * @see pl.com.norveno.android.sld.filter.BinaryComparisonOperator#setPropertyValue(java.lang.String)
	 */
	public void setPropertyValue(String propertyValue) {
		super.setPropertyValue(propertyValue);
	}

}
