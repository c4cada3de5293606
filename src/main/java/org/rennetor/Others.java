/*
 * Stores only its proj string; both preparation hooks leave the coordinate arrays unchanged.
 */
package org.rennetor;

@Deprecated
public class Others extends Projections {

	public Others(String proj) {
		this.proj	= proj;			
	}

	public void prepareData(ProjectionData paData) {
	}

	public void	prepareTransformedData(ProjectionData paData) {
	}
}
