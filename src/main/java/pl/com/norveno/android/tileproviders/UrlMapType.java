package pl.com.norveno.android.tileproviders;

/**
 * String identifiers for tile source kinds. They are compared as plain strings, so the values must
 * stay unique.
 */
public final class UrlMapType {
	
    /** Default type of remote tiles. */
    public final static String MA =	"MA";

    public final static String WMS = "WMS";
    
    public final static String WMTS = "WMTS";

    /** Map tiles coming from online sources that require a non standard way of generating URLs. */
    public final static String OSM = "OSM";

	/** Meta database is downloads that are required by application. */
	public final static String MAP = "MAP";

    /** AMLData tiles. */
    public final static String AML = "AML";

    /** AMLData tiles. */
    public final static String AML_MEASURE = "AML_MEASURE";
    /** A solid orto raster tiles coverage for all included MapLayers. */
    public static final String ARS_ORTO = "ARS_ORTO";
    /** A solid topo raster tiles coverage for all included MapLayers. */
    public static final String ARS_TOPO = "ARS_TOPO";

    /** A solid vmap raster tiles coverage for all included MapLayers. */
    public final static String ARS_VMAP = "ARS_VMAP";
    
    public final static String RASTER = "RASTER";

    public final static String WMS_UNTILED =	"WMS_UNTILED";

    public final static String TMS = "TMS";

}
