/*
 * Catalogue of coordinate reference systems, each with its numeric SRID, its unit and a full
 * extent bounding its coordinates; findBySRID maps a stored code back to a constant.
 */
package pl.com.norveno.android.libs.mapdata.geo;

public enum SpatialReferenceSystem {
	PL1992(2180, SpatialUnit.METER, new MapExtent(0d, 0d, 1228800d, 819200d)),
	OpenStreetMap(3857, SpatialUnit.METER, new MapExtent(-20037508.34d, -20037508.34d, 20037508.34d, 20037508.34d)),
	Google(900913, SpatialUnit.METER, new MapExtent(-20037508.34d, -20037508.34d, 20037508.34d, 20037508.34d)),
	WGS84(4326, SpatialUnit.DEGREE, new MapExtent(-180d, -90d, 180d, 90d)),
	ETRS89_5(2176, SpatialUnit.METER, new MapExtent(5438667.1168, 5568580.0317, 5606974.4722, 6042141.2701)),
	ETRS89_6(2177, SpatialUnit.METER, new MapExtent(6390979.5111, 5466989.5093, 6609020.4889, 6078869.0066)),
	ETRS89_7(2178, SpatialUnit.METER, new MapExtent(7390450.4069, 5440301.5811, 7609549.5931, 6042141.2701)),
	ETRS89_8(2179, SpatialUnit.METER, new MapExtent(8390318.4332, 5432557.9291, 8511699.5509, 6036576.6253)),
	LKS94(3346, SpatialUnit.METER, new MapExtent(0d, 0d, 1228800d, 819200d));

	public final int srid;
	private SpatialUnit unit;
	/**
	 * This instance is shared by every caller of getFullExtent, and MapExtent has setters, so
	 * changing the returned object changes this constant's extent for all later callers.
	 */
	private MapExtent fullExtent;

	private SpatialReferenceSystem(int srid, SpatialUnit unit, MapExtent fullExtent) {
		this.srid = srid;
		this.unit = unit;
		this.fullExtent = fullExtent;
	}

	public int getSRID() {
		return srid;
	}

	public MapExtent getFullExtent() {
		return fullExtent;
	}

	public SpatialUnit getUnit() {
		return unit;
	}

	/**
	 * Scans the constants in declaration order and returns null for an unknown code.
	 */
	public static SpatialReferenceSystem findBySRID(int srid) {
		for (SpatialReferenceSystem reference : SpatialReferenceSystem.values()) {
			if (reference.srid == srid) {
				return reference;
			}
		}
		return null;
	}
}
