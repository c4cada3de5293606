/*
 * Builds a text message describing the point under the map tool and hands it on for sending.
 * prepareMessage runs an AsyncTask that asks the map view for a progress dialog before any work
 * starts. In the background it converts the point to WGS84 and to the project CRS, moves it into
 * SRID 2180 for the AML database, and finds the adr_les address of the polygon that contains it,
 * trying wydz_pol, then les_pol, then nadl_pol. Fixed character ranges of that address feed name
 * lookups and the obr, oddz and wydz parts. Back on the UI thread the task hides the dialog, then
 * broadcasts the text as mapView:send or shows a failure toast.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Point;

import java.util.Locale;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.AMLMap;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.maptools.CoordinatesMapTool;

public class MLasCoordinatesMapTool extends CoordinatesMapTool {

    public MLasCoordinatesMapTool() {
        super();
    }

    public MLasCoordinatesMapTool(Bundle savedInstanceState) {
        super(savedInstanceState);
    }

    /**
     * Result carried from doInBackground to onPostExecute; the name fields may be null when a
     * lookup found nothing, and obr, oddz and wydz stay empty unless wydz_pol matched.
     */
    private class TextMessageData {
        public final String nadl;
        public final String les;
        public final String obr;
        public final String oddz;
        public final String wydz;
        public final Point pointWgs84;
        //may be null, means that point coordinates are outside of project bbox
        public final Point pointProjectCrs;

        public TextMessageData(String nadl, String les, String obr, String oddz, String wydz, Point pointWgs84, Point pointProjectCrs) {
            this.nadl = nadl;
            this.les = les;
            this.obr = obr;
            this.oddz = oddz;
            this.wydz = wydz;
            this.pointWgs84 = pointWgs84;
            this.pointProjectCrs = pointProjectCrs;
        }

    }

    @Override
    protected void prepareMessage(final Point centerInPxl) {
        new AsyncTask<Point, Void, TextMessageData>() {
            @Override
            protected void onPreExecute() {
                // The dialog request goes out before any work starts; onPostExecute hides it first
                // on every outcome, including a null result.
                Intent mapViewIntent = new Intent("mapView:showProgressDialog");
                mapViewIntent.putExtra("message", getMapComponent().getAppContext().getString(R.string.preparing_data));
                getMapComponent().getLocalBroadcastManager().sendBroadcast(mapViewIntent);
                super.onPreExecute();
            }

            @Override
            protected TextMessageData doInBackground(Point... params) {
                Point centerInPxl = params[0];
                // Both conversions use the point as given, before the reassignment below replaces
                // it with its 2180 form.
                Point centerInWgs84 = preparePointInWgsSrid(centerInPxl);
                Point centerInProjectSrid = preparePointInProjectSrid(centerInPxl);

                if(centerInPxl.getSRID() != 2180) {
                    //transform to PL1992 for use in AML database
                    SRSTransformation transformation = new SRSTransformation(centerInPxl.getSRID(), SpatialReferenceSystem.PL1992.getSRID());
                    centerInPxl = transformation.getTransformation().transform(centerInPxl);
                }

                try {
                    // The lookup goes wydz_pol, then les_pol, then nadl_pol; obr, oddz and wydz
                    // are sliced only after a wydz_pol match, and after a fallback they stay
                    // empty.
                    String addr = getAddressFromWydz(centerInPxl);
                    String obr = "";
                    String oddz = "";
                    String wydz = "";

                    if (StringUtils.isNullOrEmpty(addr)) {
                        addr = getAddressFromLes(centerInPxl);
                        if (StringUtils.isNullOrEmpty(addr)) {
                            addr = getAddressFromNadl(centerInPxl);
                        }
                    } else {
                        // These slices need an address at least 25 characters long; a shorter one
                        // throws StringIndexOutOfBoundsException, which the catch below turns into
                        // a null result.
                        obr = getObrAtr(addr);
                        oddz = getOddzAtr(addr);
                        wydz = getWydzAtr(addr);
                    }

                    // Both names come from prefixes of whichever address was found; if no layer
                    // matched, addr is null and both names stay null.
                    String nadl = getNadlName(addr);
                    String les = getLesName(addr);

                    // The project-CRS point is kept only when it lies inside AMLMap.FULL_EXTENT;
                    // otherwise null is stored, and the PL1992 coordinates are then left out of
                    // the message.
                    TextMessageData textMessageData = new TextMessageData(
                            StringUtils.trimIfNotNull(nadl),
                            StringUtils.trimIfNotNull(les),
                            StringUtils.trimIfNotNull(obr),
                            StringUtils.trimIfNotNull(oddz),
                            StringUtils.trimIfNotNull(wydz),
                            centerInWgs84,
                            isPointInProjectCrsCorrect(centerInProjectSrid.getX(), centerInProjectSrid.getY()) ? centerInProjectSrid : null);
                    return textMessageData;
                } catch (Exception e) {
                    // Any failure, from the database or from slicing, yields null, which
                    // onPostExecute reports with the forestry-failed toast.
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TextMessageData textMessageData) {
                getMapComponent().getLocalBroadcastManager().sendBroadcast(new Intent("mapView:hideProgressDialog"));

                Context context = getMapComponent().getAppContext();

                if(textMessageData == null) {
                    Toast.makeText(context, R.string.coordinates_determining_forestry_failed, Toast.LENGTH_LONG).show();
                } else {
                    StringBuilder message = new StringBuilder();
                    // Each part is added only when present, and each is followed by a space.
                    if (!StringUtils.isNullOrEmpty(textMessageData.nadl)) {
                        message.append(String.format(Locale.ENGLISH, context.getString(R.string.coordinates_text_message_nadl), textMessageData.nadl)).append(' ');
                    }

                    if (!StringUtils.isNullOrEmpty(textMessageData.les)) {
                        message.append(String.format(Locale.ENGLISH, context.getString(R.string.coordinates_text_message_les), textMessageData.les)).append(' ');
                    }

                    if (!StringUtils.isNullOrEmpty(textMessageData.obr)) {
                        message.append(String.format(Locale.ENGLISH, context.getString(R.string.coordinates_text_message_obr), textMessageData.obr)).append(' ');
                    }

                    // oddz is printed under the wydz check because both are sliced from the same
                    // wydz_pol address.
                    if (!StringUtils.isNullOrEmpty(textMessageData.wydz)) {
                        message.append(String.format(Locale.ENGLISH, context.getString(R.string.coordinates_text_message_oddz), textMessageData.oddz)).append(' ');
                        message.append(String.format(Locale.ENGLISH, context.getString(R.string.coordinates_text_message_wydz), textMessageData.wydz)).append(' ');
                    }

                    // Planar coordinates appear only for a point inside the full extent whose SRID
                    // equals PL1992, printed X then Y; this format call and the next use the
                    // default locale, unlike the name parts.
                    if(textMessageData.pointProjectCrs != null && textMessageData.pointProjectCrs.getSRID() == SpatialReferenceSystem.PL1992.srid) {
                        message.append(String.format(context.getString(R.string.coordinates_text_message_coords_pl), textMessageData.pointProjectCrs.getX(), textMessageData.pointProjectCrs.getY())).append(' ');
                    }

                    if(textMessageData.pointWgs84.getSRID() == SpatialReferenceSystem.WGS84.srid) {
                        // Y is passed before X here, the reverse of the order used in the PL1992
                        // line.
                        message.append(String.format(context.getString(R.string.coordinates_text_message_coords_wgs), textMessageData.pointWgs84.getY(), textMessageData.pointWgs84.getX())).append(' ');
                    }

                    // Every appended part ends with a space, so a length above 1 means at least
                    // one part was added; an empty message falls back to the failure toast.
                    if (message.length() > 1) {
                        Intent mapViewIntent = new Intent("mapView:send");
                        mapViewIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
                        getMapComponent().getLocalBroadcastManager().sendBroadcast(mapViewIntent);
                    } else {
                        Toast.makeText(context, R.string.coordinates_determining_forestry_failed, Toast.LENGTH_LONG).show();
                    }
                }
                super.onPostExecute(textMessageData);
            }
        }.execute(centerInPxl);
    }

    /**
     * Inclusive box test: a coordinate equal to a bound counts as inside, so an x equal to
     * FULL_EXTENT's max X passes.
     */
    private boolean isPointInProjectCrsCorrect(double x, double y) {
        return AMLMap.FULL_EXTENT.getMaxX() >= x && AMLMap.FULL_EXTENT.getMinX() <= x &&
                AMLMap.FULL_EXTENT.getMaxY() >= y && AMLMap.FULL_EXTENT.getMinY() <= y;
    }

    private String getAddressFromWydz(Point point) throws Exception {
        return getAddressFromLayer("wydz_pol", point);
    }

    private String getAddressFromNadl(Point point) throws Exception {
        return getAddressFromLayer("nadl_pol", point);
    }

    private String getAddressFromLes(Point point) throws Exception {
        return getAddressFromLayer("les_pol", point);
    }

    /**
     * Returns adr_les of the first row, nearest by DISTANCE, among the layer's polygons that
     * contain the point, or null when none does. Locale.ENGLISH keeps a dot as the decimal
     * separator inside the SQL, and finally closes the statement even when step throws.
     */
    private String getAddressFromLayer(String layer, Point point) throws Exception {
        Stmt statement = null;
        try {
            final String AddressFromPointSql = "SELECT adr_les FROM %1$s " +
                    " WHERE Contains(Geometry, MakePoint(%2$s, %3$s)) " +
                    "ORDER BY DISTANCE(Geometry, MakePoint(%2$s, %3$s)) " +
                    " ; ";
            String sql = String.format(Locale.ENGLISH, AddressFromPointSql, layer, point.getX(), point.getY());
            statement = AMLDatabase.getInstance().prepare(sql);
            if (!statement.step()) {
                return null;
            }

            return statement.column_string(0);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Returns nzw_les of the first les_pol row whose adr_les starts with the first 10 characters
     * of the address, or null for a null address or no match.
     */
    private String getLesName(String adrLes) throws Exception {
        if (adrLes == null) {
            return null;
        }

        Stmt statement = null;

        try {
            final String GetLesNameSql = "SELECT nzw_les FROM les_pol" +
                    " WHERE adr_les LIKE '%1$s%2$s';";
            // The wildcard goes in as an argument because a bare % in the pattern would be read as
            // a format specifier; the SQL ends up as LIKE 'prefix%'.
            String sql = String.format(Locale.ENGLISH, GetLesNameSql, getLesAtr(adrLes), '%');
            statement = AMLDatabase.getInstance().prepare(sql);

            if (!statement.step()) {
                return null;
            }

            return statement.column_string(0);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Same pattern as getLesName, matching nadl_pol rows on the first 4 characters of the address
     * and returning nzw_nadl.
     */
    private String getNadlName(String adrLes) throws Exception {
        if (adrLes == null) {
            return null;
        }

        Stmt statement = null;
        try {
            final String GetNadlNameSql = "SELECT nzw_nadl FROM nadl_pol" +
                    " WHERE adr_les LIKE '%1$s%2$s';";
            String sql = String.format(Locale.ENGLISH, GetNadlNameSql, getNadlAtr(adrLes), '%');
            statement = AMLDatabase.getInstance().prepare(sql);

            if (!statement.step()) {
                return null;
            }

            return statement.column_string(0);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * The address is sliced by fixed positions, with exclusive end indexes: characters 0-3 for
     * nadl, 0-9 for les, 6 alone for obr, 11-16 for oddz and 18-24 for wydz.
     */
    private String getNadlAtr(String adrLes) {
        return adrLes.substring(0, 4);
    }

    private String getLesAtr(String adrLes) {
        return adrLes.substring(0, 10);
    }

    private String getObrAtr(String adrLes) {
        return adrLes.substring(6, 7);
    }

    private String getOddzAtr(String adrLes) {
        return adrLes.substring(11, 17);
    }

    /**
     * Needs a length of 25 or more; for exactly 25 characters it returns the last 7.
     */
    private String getWydzAtr(String adrLes) {
        return adrLes.substring(18, 25);
    }

}
