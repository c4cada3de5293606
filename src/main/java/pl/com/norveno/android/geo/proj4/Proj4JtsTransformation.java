package pl.com.norveno.android.geo.proj4;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.Arrays;
import java.util.List;

import org.rennetor.PJ;
import org.rennetor.PJException;

/** Implementuje interfejs transformacji b. JTS za pomocą biblioteki Proj4. */
public class Proj4JtsTransformation implements JtsTransformation
{
	/**
	 * Source and destination Proj4 definitions; all transforms go from srcProj to dstProj.
	 */
	private PJ srcProj;
	private PJ dstProj;
	/**
	 * Every output geometry is created by this factory, so it carries its precision model and SRID
	 * rather than the input's.
	 */
	private GeometryFactory geoFactory;

	/**
	 * Tworzy instancję klasy definiującą transformację współrzędnych z układu [String] @param srcCRS na
	 * układ [String] @param dstCRS. Transformacja realizowana przez bibliotekę <b>Proj4</b>
	 * @param srcCRS
	 * @param dstCRS
	 */
	public Proj4JtsTransformation (String srcCRS, String dstCRS)
	{		
		geoFactory  = new GeometryFactory();
		srcProj = new PJ(srcCRS);
		dstProj = new PJ(dstCRS);
	}

	/**
	 * Tworzy instancję klasy definiującą transformację współrzędnych z układu [String] @param srcCRS na
	 * układ [String] @param dstCRS. Transformacja realizowana przez bibliotekę <b>Proj4</b>
	 * @param srcCRS
	 * @param dstCRS
	 */
	public Proj4JtsTransformation (String srcCRS, String dstCRS, PrecisionModel precisionModel, int SRID)
	{
		// Only this constructor validates its arguments; the other uses a default GeometryFactory.
		if (precisionModel == null) throw new IllegalArgumentException("Argument precisionModel cannot be null");
		
		geoFactory  = new GeometryFactory(precisionModel, SRID);
		srcProj = new PJ(srcCRS);
		dstProj = new PJ(dstCRS);
	}

	/**
	 * Zwraca informacje o projekcji dest. transformowanych współrzednych.
	 * @return
	 */
	@Override
	public String getDestinationProjectionInfo()
	{
		return dstProj.getDefinition();	
	}

	@Override
	public PrecisionModel getPrecisionModel()
	{
		return geoFactory.getPrecisionModel();
	}
	/**
	 * Zwraca informacje o projekcji źródłowej transformowanych współrzędnych
	 * @return
	 */
	@Override
	public String getSourceProjectionInfo()
	{	
		return srcProj.getDefinition();
	}
	/**
	 * Transformuje pojedynczą współrzędną i zwraca wynikową współrzędną.
	 * Nie zmienia współrzędnej źródłowej!
	 * @param srcCoord
	 * @return
	 */
	@Override
	public Coordinate transform(Coordinate srcCoord)
	{
		if (srcCoord == null) throw new IllegalArgumentException("Argument srcCoord cannot be null");

		// A missing Z (NaN) is sent to Proj4 as 0, so results always carry a numeric Z even for 2D
		// input.
		double z = Double.isNaN(srcCoord.z)?0:srcCoord.z;
		double[] pts = new double[]{ srcCoord.x, srcCoord.y, z};
		try
		{
			// The buffer is transformed in place with 3 values per point, which is why a fresh
			// array is used and the source coordinate stays unchanged.
			srcProj.transform(dstProj, 3, pts, 0, 1);	
		}
		catch (PJException e)
		{
			// The checked Proj4 error is rethrown unchecked so the JtsTransformation signatures
			// need no throws clause.
			throw new IllegalStateException("PJException: " + e.getMessage());
		}
		return new Coordinate(pts[0], pts[1], pts[2]);
	}
	/**
	 * Transformuje wiele współrzędnych i zwraca tablicę współrzędnych wynikowych.
	 * Nie zmienia współrzędnych źródłowych!
	 * @param srcCoords
	 * @return
	 */
	@Override
	public Coordinate[] transform(Coordinate[] srcCoords)
	{
		if (srcCoords == null) throw new IllegalArgumentException("Argument srcCoords cannot be null");

		// Coordinates are packed as interleaved x, y, z triples; point i occupies indices 3i to
		// 3i+2, e.g. point 2 uses 6, 7 and 8.
		double[] pts = new double[srcCoords.length*3];
		for (int i=0; i<srcCoords.length; i++)
		{
			Coordinate crd = srcCoords[i];	
			pts[i*3] = crd.x;
			pts[i*3+1] = crd.y;
			pts[i*3+2] = Double.isNaN(crd.z)?0:crd.z;
		}
		try
		{
			// One native call converts all points, so a failure on any point aborts the whole
			// array.
			srcProj.transform(dstProj, 3, pts, 0, srcCoords.length);		
		}
		catch (PJException e)
		{
			throw new IllegalStateException("PJException: " + e.getMessage());
		}			

		Coordinate[] dstCoords = new Coordinate[srcCoords.length];
		for (int i=0; i<dstCoords.length; i++)
		{
			dstCoords[i] = new Coordinate(pts[i*3], pts[i*3+1], pts[i*3+2]);	
		}
		return dstCoords;
	}
	/**
	 * Transformuje listę współrzędnych i zwraca listę współrzędnych wynikowych.
	 * Nie zmienia współrzędnych źródłowych!
	 * @param srcCoords
	 * @return
	 */
	@Override
	public List<Coordinate> transform(List<Coordinate> srcCoords)
	{
		Coordinate[] dstCoords = this.transform(srcCoords.toArray(new Coordinate[srcCoords.size()]));
		// The list is fixed-size and backed by the result array; adding or removing elements
		// throws.
		return Arrays.asList(dstCoords);
	}

	/**
	 * Transformuje LinearRing
	 * @param geo
	 * @return
	 */
	@Override
	public LinearRing transform(LinearRing geo)
	{
		// Ring closure is preserved because the first and last coordinates map to the same output.
		return geoFactory.createLinearRing(transform(geo.getCoordinates()));
	}

	/**
	 * Transformuje LineString
	 * @param geo
	 * @return
	 */
	@Override
	public LineString transform(LineString geo)
	{
		if (geo == null) throw new IllegalArgumentException("Argument srcLine cannot be null");

		return geoFactory.createLineString(transform(geo.getCoordinates()));
	}

	/**
	 * Transformuje MultiLineString
	 * @param geo
	 * @return
	 */
	@Override
	public MultiLineString transform(MultiLineString geo)
	{
		if (geo == null) throw new IllegalArgumentException("Argument srcMultiLine cannot be null");

		LineString[] dstLines = new LineString[geo.getNumGeometries()];
		LineString srcLine;
		for (int i=0; i<geo.getNumGeometries(); i++)
		{
			// The cast assumes every member is a LineString, which a MultiLineString guarantees.
			srcLine = (LineString) geo.getGeometryN(i);
			dstLines[i] = this.transform(srcLine);
		}			

		return geoFactory.createMultiLineString(dstLines);
	}

	/**
	 * Transformuje MultiPolygon
	 * @param geo
	 * @return
	 */
	@Override
	public MultiPolygon transform(MultiPolygon geo)
	{
		if (geo == null) throw new IllegalArgumentException("Argument srcMpoly cannot be null");

		Polygon[] dstPolys = new Polygon[geo.getNumGeometries()];
		Polygon srcPoly;
		for (int i=0; i<geo.getNumGeometries(); i++)
		{	
			srcPoly = (Polygon) geo.getGeometryN(i);
			dstPolys[i] = this.transform(srcPoly);
		}

		return geoFactory.createMultiPolygon(dstPolys);
	}

	/**
	 * Transformuje Point
	 * @param geo
	 * @return
	 */
	@Override
	public Point transform(Point geo)
	{
		if (geo == null) throw new IllegalArgumentException("Argument srcPoint cannot be null");

		Coordinate crd = this.transform(geo.getCoordinate());
		return geoFactory.createPoint(crd);	
	}

	/**
	 * Transformuje Polygon
	 * @param 
	 * @return
	 */
	@Override
	public Polygon transform(Polygon geo)
	{
		// Shell and each hole are transformed separately so the ring structure of the polygon is
		// kept.
		LinearRing dstShell = geoFactory.createLinearRing(transform(geo.getExteriorRing().getCoordinates()));
		Polygon dstPolygon;
		LinearRing[] dstHoles;
		LineString srcHole;
		// The hole array is sized first so holes keep their original order and index.
		dstHoles = new LinearRing[geo.getNumInteriorRing()];
		for (int i=0; i<geo.getNumInteriorRing(); i++)
		{
			srcHole = geo.getInteriorRingN(i);
			dstHoles[i] = geoFactory.createLinearRing(transform(srcHole.getCoordinates()));
		}
		dstPolygon = geoFactory.createPolygon(dstShell, dstHoles);

		return dstPolygon;
	}
}
