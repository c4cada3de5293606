/*
 * Shifts GPS points from the GPS datum to the datum of the project's CRS for the GPS map
 * component. Both EPSG codes are looked up on first use and cached until reset(). A source code of
 * 0, or equal source and target codes, returns the point unchanged, and lookup or transform
 * failures become CannotPerformDatumShift.
 */
package pl.com.norveno.android.libs.mlasextension.datum;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.properties.AppProperties;

public class DatumShifter extends GpsMapComponent.DatumShiftDelegate
{
    public static final int DEFAULT_DATUM_EPSG = 1061;
    /**
     * Values for the cached target code: NO_EPSG means it has not been looked up yet, and
     * INVALID_EPSG means the lookup failed.
     */
    private static final int NO_EPSG = -1;
    private static final int INVALID_EPSG = -2;
    private static final int NO_TRANSFORM_EPSG = 0;

    private Integer srcDatumEpsg;
    private int dstDatumEpsg = NO_EPSG;

    private int getSrcDatumEpsg()
    {
        if (srcDatumEpsg == null)
        {
            srcDatumEpsg = GpsProperties.getInstance().getIntPreference("gpsDatumEpsg", NO_EPSG);
            // A missing or negative preference falls back to DEFAULT_DATUM_EPSG; 0 is kept and
            // means no shift.
            if (srcDatumEpsg < 0)
            {
                srcDatumEpsg = DEFAULT_DATUM_EPSG;
            }
        }
        return srcDatumEpsg;
    }

    private int getDstDatumEpsg() throws DatumHelper.NoDatumForCrsException
    {
        // A failed lookup is remembered, so later calls throw at once without querying again until
        // reset().
        if (INVALID_EPSG == dstDatumEpsg)
        {
            throw new DatumHelper.NoDatumForCrsException();
        }

        if (NO_EPSG == dstDatumEpsg)
        {
            final int projectEpsg = AppProperties.getInstance().getProjectEpsg();
            try
            {
                dstDatumEpsg = DatumHelper.getDatumEpsgForCrs(projectEpsg, AMLDatabase.getInstance());
            }
            catch (DatumHelper.NoDatumForCrsException e)
            {
                dstDatumEpsg = INVALID_EPSG;
                throw e;
            }
        }

        return dstDatumEpsg;
    }

    @Override
    public void reset()
    {
        // Forces both codes to be read again on the next shift.
        srcDatumEpsg = null;
        dstDatumEpsg = NO_EPSG;
    }

    @Override
    public Coordinate performDatumShift(Coordinate point)
            throws CannotPerformDatumShift
    {
        final int srcEpsg = getSrcDatumEpsg();
        if (NO_TRANSFORM_EPSG == srcEpsg)
        {
            return point;
        }

        try
        {
            final int dstEpsg = getDstDatumEpsg();
            if (srcEpsg == dstEpsg)
            {
                return point;
            }

            return DatumHelper.pointDatumShift(point, srcEpsg, dstEpsg, AMLDatabase.getInstance());
        }
        catch (DatumHelper.NoTransformForDatums e)
        {
            throw new CannotPerformDatumShift();
        }
        catch (DatumHelper.NoDatumForCrsException e)
        {
            throw new CannotPerformDatumShift();
        }
    }
}
