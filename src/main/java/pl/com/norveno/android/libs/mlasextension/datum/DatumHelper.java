/*
 * Finds a CRS's datum and shifts points between datums using tables in the AML database.
 * getDatumEpsgForCrs reads the CRS's WKT text from spatial_ref_sys and extracts the datum's EPSG
 * code with a regex. pointDatumShift first looks in transf_params for seven values linking the two
 * datums directly, in either direction. Failing that, it looks for a two-step path through a
 * shared intermediate datum, then runs SRSTransformation with proj strings built from those
 * values. Each query reads only its first row and closes its statement in a finally block;
 * database errors become the class's two checked exceptions.
 */
package pl.com.norveno.android.libs.mlasextension.datum;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.SRSTransformation;

@SuppressWarnings("WeakerAccess")
public class DatumHelper
{
    /**
     * Matches DATUM["name", lets an optional SPHEROID[...] block swallow the spheroid's own
     * AUTHORITY, then captures the first digit run after the next AUTHORITY[. For example,
     * DATUM["D",SPHEROID["S",1,2,AUTHORITY["EPSG","7"]],AUTHORITY["EPSG","42"]] captures 42, not
     * 7.
     */
    private static final String DATUM_REGEX = "DATUM\\[\"[^\"]+\".+?(?:SPHEROID\\[[^\\]]+\\])?.+?AUTHORITY\\[[^0-9]+([0-9]+)";
    private static final Pattern PATTERN = Pattern.compile(DATUM_REGEX);

    public static class NoDatumForCrsException extends Exception
    {

    }

    public static class NoTransformForDatums extends Exception
    {

    }

    public static int getDatumEpsgForCrs(final int crsEpsg, final AMLDatabase amlDatabase) throws NoDatumForCrsException
    {
        final String statementSql = "SELECT srtext FROM spatial_ref_sys WHERE srid = " + crsEpsg;
        try
        {
            final Stmt s = amlDatabase.prepare(statementSql);
            try
            {
                // No row means the CRS is not in the table; a row whose text has no matching DATUM
                // clause falls through to the final throw.
                if (s.step())
                {
                    final String datumString = s.column_string(0);
                    final Matcher datumMatcher = PATTERN.matcher(datumString);
                    if (datumMatcher.find() && datumMatcher.groupCount() > 0)
                    {
                        return Integer.valueOf(datumMatcher.group(1));
                    }
                } else {
                    throw new NoDatumForCrsException();
                }
            }
            finally
            {
                // Runs even when the exception above is thrown.
                s.close();
            }
        }
        catch (dorvoza.Exception e)
        {
            // Database errors surface as the same checked exception as a missing datum.
            throw new NoDatumForCrsException();
        }

        throw new NoDatumForCrsException();
    }

    /**
     * Decimal year: the day of the year divided by the number of days in the year, added to the
     * year. For example, day 73 of a 365-day year gives year + 0.2. Day numbers start at 1, so the
     * result lies above the year and reaches year + 1.0 on the last day.
     */
    public static double getCurrentEpoch()
    {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        int daysInYear = now.getActualMaximum(Calendar.DAY_OF_YEAR);
        double fractionalPart = now.get(Calendar.DAY_OF_YEAR);
        return now.get(Calendar.YEAR) + (fractionalPart/daysInYear);
    }

    /**
     * Columns 1 to 7 (tx to ds) of the current row become the source +towgs84 values, and column 0
     * (t0) is not read; the target is the fixed WGS84 definition.
     */
    private static Coordinate transformPointWithParams(final int srcDatumEpsg, final int dstDatumEpsg,
                                                       final Coordinate gpsPoint,
                                                       final Stmt transformParamsStatement)
            throws dorvoza.Exception
    {
        final String srcParams = extractSrcTransformParams(transformParamsStatement);
        final String dstParams = prepareDstTransformParams();

        SRSTransformation transformation = new SRSTransformation(
                srcParams, srcDatumEpsg, dstParams, dstDatumEpsg
        );

        return transformation.transform(gpsPoint);
    }

    /**
     * Two-step shift through the intermediate datum in column 16. Columns 1 to 7 drive the step
     * from source to proxy, columns 9 to 15 drive the step from proxy to target, and the inner
     * transform runs first.
     */
    private static Coordinate transformPointWithProxyParams(final int srcDatumEpsg, final int dstDatumEpsg,
                                                            final Coordinate gpsPoint,
                                                            final Stmt proxyTransformParamsStatement)
            throws dorvoza.Exception
    {
        final int proxyDatumEpsg = extractProxyEpsg(proxyTransformParamsStatement);

        SRSTransformation toProxy = new SRSTransformation(extractSrcTransformParams(proxyTransformParamsStatement), srcDatumEpsg,
                prepareDstTransformParams(), proxyDatumEpsg);
        SRSTransformation fromProxy = new SRSTransformation(extractSrcProxyTransformParams(proxyTransformParamsStatement), proxyDatumEpsg,
                prepareDstTransformParams(), dstDatumEpsg);

        return fromProxy.transform(toProxy.transform(gpsPoint));
    }

    private static Coordinate performSimpleTransform(final Coordinate point, final int srcDatumEpsg, final int dstDatumEpsg,
                                              final AMLDatabase amlDatabase)
            throws dorvoza.Exception
    {
        Coordinate result = null;

        // Finds a stored row in either direction. A row from src to dst is used as stored; a row
        // from dst to src has all seven values negated. If both exist, only the first row step()
        // returns is used.
        final String commonTransformParamsSql = "SELECT t0, tx, ty, tz, rx, ry, rz, ds FROM transf_params WHERE from_epsg=" + srcDatumEpsg + " AND to_epsg=" + dstDatumEpsg +
                " UNION SELECT t0, -tx, -ty, -tz, -rx, -ry, -rz, -ds FROM transf_params WHERE to_epsg=" + srcDatumEpsg + " AND from_epsg=" + dstDatumEpsg;
        final Stmt commonTransformParamsStatement = amlDatabase.prepare(commonTransformParamsSql);
        try
        {
            // With no row, result stays null, so pointDatumShift goes on to try the proxy route.
            if (commonTransformParamsStatement.step())
            {
                result = transformPointWithParams(srcDatumEpsg, dstDatumEpsg, point, commonTransformParamsStatement);
            }
        }
        finally
        {
            commonTransformParamsStatement.close();
        }

        return result;
    }

    private static Coordinate performProxyTransform(final Coordinate point, final int srcDatumEpsg, final int dstDatumEpsg,
                                             final AMLDatabase amlDatabase)
            throws dorvoza.Exception
    {
        Coordinate result = null;

        // sd lists every datum one stored step away from the source and td every datum one step
        // away from the target, each with negated values for reversed rows. Joining them on the
        // shared EPSG code yields paths src to proxy to dst. Columns 0 to 7 are the sd step, 8 to
        // 15 the td step, and 16 the proxy code.
        final String proxyTransformParamsSql = "SELECT sd.t0, sd.tx, sd.ty, sd.tz, sd.rx, sd.ry, sd.rz, sd.ds, td.t0, td.tx, td.ty, td.tz, td.rx, td.ry, td.rz, td.ds, sd.to_epsg FROM " +

                "(SELECT to_epsg, t0, tx, ty, tz, rx, ry, rz, ds FROM transf_params WHERE from_epsg = " + srcDatumEpsg +
                " UNION SELECT from_epsg, t0, -tx, -ty, -tz, -rx, -ry, -rz, -ds FROM transf_params WHERE to_epsg = " + srcDatumEpsg + ") " +
                " AS sd JOIN " +

                "(SELECT from_epsg, t0, tx, ty, tz, rx, ry, rz, ds FROM transf_params WHERE to_epsg = " + dstDatumEpsg +
                " UNION SELECT to_epsg, t0, -tx, -ty, -tz, -rx, -ry, -rz, -ds FROM transf_params WHERE from_epsg = " + dstDatumEpsg + ") " +
                " AS td ON sd.to_epsg = td.from_epsg";

        final Stmt proxyTransformParamsStatement = amlDatabase.prepare(proxyTransformParamsSql);
        try
        {
            // Only the first path found is used.
            if (proxyTransformParamsStatement.step())
            {
                result = transformPointWithProxyParams(srcDatumEpsg, dstDatumEpsg, point, proxyTransformParamsStatement);
            }
        }
        finally
        {
            proxyTransformParamsStatement.close();
        }

        return result;
    }

    public static Coordinate pointDatumShift(final Coordinate point, final int srcDatumEpsg, final int dstDatumEpsg,
                                             final AMLDatabase amlDatabase)
            throws NoTransformForDatums
    {
        // Rejected before any database access, with an unchecked exception rather than
        // NoTransformForDatums.
        if (Double.isNaN(point.z))
        {
            throw new IllegalArgumentException("Coordinate must have non NaN altitude");
        }

        try
        {
            // A direct parameter set is preferred; the proxy query runs only when none exists.
            final Coordinate commonTransformResult = performSimpleTransform(point, srcDatumEpsg, dstDatumEpsg, amlDatabase);
            if (commonTransformResult != null)
            {
                return commonTransformResult;
            }

            final Coordinate proxyTransformResult = performProxyTransform(point, srcDatumEpsg, dstDatumEpsg, amlDatabase);
            if (proxyTransformResult != null)
            {
                return proxyTransformResult;
            }
        }
        catch (dorvoza.Exception e)
        {
            throw new NoTransformForDatums();
        }

        // Neither route found any parameters.
        throw new NoTransformForDatums();
    }

    private static int extractProxyEpsg(final Stmt proxyTrasformParamsStatement)
            throws dorvoza.Exception
    {
        return proxyTrasformParamsStatement.column_int(16);
    }

    private static String extractSrcProxyTransformParams(final Stmt proxyTrasformParamsStatement)
            throws dorvoza.Exception
    {
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale; columns 9
        // to 15 hold the td step's tx to ds values.
        return String.format(Locale.ENGLISH, "+proj=latlong +ellps=GRS80 +towgs84=%f,%f,%f,%f,%f,%f,%f",
                proxyTrasformParamsStatement.column_double(9),
                proxyTrasformParamsStatement.column_double(10),
                proxyTrasformParamsStatement.column_double(11),
                proxyTrasformParamsStatement.column_double(12),
                proxyTrasformParamsStatement.column_double(13),
                proxyTrasformParamsStatement.column_double(14),
                proxyTrasformParamsStatement.column_double(15)
        );
    }

    private static String extractSrcTransformParams(final Stmt trasformParamsStatement)
            throws dorvoza.Exception
    {
        return String.format(Locale.ENGLISH, "+proj=latlong +ellps=GRS80 +towgs84=%f,%f,%f,%f,%f,%f,%f",
                trasformParamsStatement.column_double(1),
                trasformParamsStatement.column_double(2),
                trasformParamsStatement.column_double(3),
                trasformParamsStatement.column_double(4),
                trasformParamsStatement.column_double(5),
                trasformParamsStatement.column_double(6),
                trasformParamsStatement.column_double(7)
        );
    }

    private static String prepareDstTransformParams()
    {
        return "+proj=latlong +ellps=GRS80 +datum=WGS84";
    }
}
