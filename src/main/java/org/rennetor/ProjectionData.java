/*
 * Copies the first two columns of each input row into parallel x and y arrays sized by the row
 * count; z keeps the given array itself.
 */
package org.rennetor;

@Deprecated
public class ProjectionData {
	public double[]	x = null;
	public double[]	y = null;
	public double[]	z = null;

	public int		rows = 0;

	public ProjectionData(double[][] draInput, double[] dzaInput) {

		rows	= draInput.length;
		x		= new double[rows];
		y		= new double[rows];

		for(int i = 0; i < rows; ++i) {
			x[i] = draInput[i][0];
			y[i] = draInput[i][1];
		}

		z	= dzaInput;
	}
}
