/*
 * Iterator with no rows, built without a statement: hasNext is always false, next always throws,
 * and cleanup has nothing to close.
 */
package pl.com.norveno.android.amldata;

public class EmptyDrawableGeometryIterator extends DrawableGeometryIterator {

	public EmptyDrawableGeometryIterator() {
		super(null, null, null, false);
	}
	
	@Override
	public GeometryWithLabelRow next() {
		throw new IllegalStateException("Cannot access empty iterator");
	}
	
	@Override
	public boolean hasNext() {
		return false;
	}
	
	@Override
	public void cleanup() {
		// do nothing
	}
}
