/*
 * Hands the x and y arrays to degreeToRadiant before transformation and to radiantToDegree for
 * transformed data.
 */
package org.rennetor;

@Deprecated
public class LatLong extends Projections {

	public LatLong(String proj) {
		this.proj	= proj;
	}

	public void prepareData(ProjectionData paData) {
		degreeToRadiant(paData.x, paData.y);
	}

	public void	prepareTransformedData(ProjectionData paData) {
		radiantToDegree(paData.x, paData.y);
	}
}
