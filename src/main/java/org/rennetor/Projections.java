/*
 * Abstract base whose subclasses fill prepareData and prepareTransformedData. Its helpers convert
 * paired x and y arrays in place between degrees and radians.
 */
package org.rennetor;

/**
 * Base of the old per-projection data preparation: coordinates in and out of a projection, in
 * radians for geographic systems.
 */
@Deprecated
public abstract class Projections {

	protected String proj;

	public abstract void prepareData(ProjectionData paData);

	public abstract void prepareTransformedData(ProjectionData paData);

	protected void degreeToRadiant(double[] x, double[] y) {
		// The loop runs over x.length, so y must be at least as long as x.
		for (int i = 0; i < x.length; i++) {
			x[i] = Math.toRadians(x[i]);
			y[i] = Math.toRadians(y[i]);
		}
	}

	protected void radiantToDegree(double[] x, double[] y) {
		for (int i = 0; i < x.length; i++) {
			x[i] = Math.toDegrees(x[i]);
			y[i] = Math.toDegrees(y[i]);
		}
	}
}
