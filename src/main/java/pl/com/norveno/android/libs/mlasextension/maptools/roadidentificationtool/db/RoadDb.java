/*
 * Reads road sections, roads and their attribute layers from the vector database held by an
 * AMLDatabase, and turns matching rows into the tool's model objects. A caller first gets a
 * DOdcinek from getSection. It picks a d_odcinek row for the map extent and computes the
 * kilometrage at the extent centre. The attribute getters then use that section's id and
 * kilometrage to select rows whose km range, or a ±10 window around a single km, contains it;
 * getRoads uses the section's road number and nr_nadl instead. getGRoad does a similar
 * extent-based search over g_droga, and its pkUid and closest-point coordinate feed the two
 * getAll…AtDistance methods. Each query opens its own Stmt, prints and swallows dorvoza errors,
 * and closes the statement in finally, so callers get null or an empty list instead of an
 * exception.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.db;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.RoadIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DDojazdPoz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DDroga;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DInwent;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DKierWywoz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DKonstOp;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DNawierz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DObInfr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DObciazPr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DOdcinek;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DOgranicz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DPodbud;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DRowPrzydr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DStanNaw;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DSzerJezd;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DSzerKoron;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DUrzadzenie;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DUtwPob;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DWezel;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DWodosp;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DWydziel;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DZalecenie;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.GDroga;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.GObinfr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.GUrzadz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools.KilometerageCalculator;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools.KilometrageInCoordinate;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools.WktExtractor;

/**
 * Holds only the database handle and caches no results, so each call queries the database afresh
 * and one instance can serve any number of lookups.
 */
public class RoadDb
{

    /**
     * SRID passed to the query builders alongside the map SRID, and to WktExtractor.toXY for the
     * section geometry returned by getRoads.
     */
    public static final int WSPOLRZEDNE_SRID = 2180;
    /**
     * Shared by every query in the class; each method prepares its own statement on it and closes
     * that statement before returning.
     */
    private final AMLDatabase vectorDatabase;

    /**
     * Stores the handle as given, without opening, checking or copying it.
     */
    public RoadDb(AMLDatabase aVectorDatabase) {
        vectorDatabase = aVectorDatabase;
    }

    /**
     * Looks up the d_droga row for the section's road number and nr_nadl and resolves the
     * ownership, road-type and class codes to their descriptions. Because these are LEFT JOINs, an
     * unknown code gives null text instead of dropping the road. Returns null when no row matches
     * or a dorvoza error occurs. Otherwise the result also carries the section geometry converted
     * by WktExtractor.toXY, and a length that calcRoadLength sums afterwards.
     */
    public DDroga getRoads(DOdcinek dOdcinek){
        // Both start as null so that finally can tell whether a statement was opened and whether a
        // road was built.
        Stmt dbStatement = null;
        DDroga retDDroga = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_wlasn_sl.wlasn_op,d_rodz_dr_sl.rodz_dr_op,d_droga.nr_drogi,d_droga.nazwa_dr,d_klasa_dr_sl.klasa_dr_op" +
                            " FROM d_droga LEFT JOIN d_rodz_dr_sl ON d_droga.rodz_dr_k=d_rodz_dr_sl.rodz_dr_k LEFT JOIN d_wlasn_sl ON " +
                            "d_droga.wlasn_k=d_wlasn_sl.wlasn_k LEFT JOIN d_klasa_dr_sl ON d_droga.klasa_dr_k=d_klasa_dr_sl.klasa_dr_k WHERE" +
                            " d_droga.nr_drogi = ? AND d_droga.nr_nadl = ?");
            // nrDrogi is trimmed before binding, so padding around the stored number does not stop
            // the match. nrDrogi and nrNadl must be non-null: a NullPointerException here falls
            // outside the dorvoza catch and reaches the caller.
            dbStatement.bind(1,dOdcinek.nrDrogi.trim());
            // nr_nadl is bound as the text its toString gives, so both placeholders are compared
            // as strings.
            dbStatement.bind(2,dOdcinek.nrNadl.toString());

            // Only the first matching row is read; any further d_droga rows with the same road
            // number and nr_nadl are ignored.
            if (dbStatement.step()){
                // Columns are found by name through findColumnIdxByNameInStmt, so reordering the
                // SELECT list does not affect these reads. Renaming a column does, in both places.
                retDDroga = new DDroga(
                    dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"nr_drogi")),
                    dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"wlasn_op")),
                    dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"rodz_dr_op")),
                    dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"klasa_dr_op")),
                    dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"nazwa_dr")),
                    null,
                    null,
                    WktExtractor.toXY(dOdcinek.geometry, WSPOLRZEDNE_SRID));

            }

        } catch (dorvoza.Exception e) {
            // A failure in prepare, bind or step leaves retDDroga null, so the finally block below
            // skips the length query.
            e.printStackTrace();
        } finally {
            // The length query runs only after the first statement is closed, so two statements
            // are never open at once. If close throws, the shared try skips calcRoadLength and the
            // road is returned without a summed length.
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }
                // Runs only when a road was built, so a miss or an early error never triggers the
                // second query.
                if (retDDroga != null){
                    calcRoadLength(retDDroga, dOdcinek.nrNadl.toString());
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDDroga;
    }
    /**
     * Sums dl over every d_odcinek row with this road number and nr_nadl. column_int
     * truncates the sum to an integer. If nothing matches or an error occurs, the length is left
     * unchanged.
     */
    private void calcRoadLength(DDroga dDroga, String nrNadl){
        Stmt dbStatement = null;
        try {
            dbStatement = vectorDatabase.prepare(
                    "SELECT SUM(dl) sumDl " +
                            " FROM d_odcinek" +
                            " WHERE nr_drogi = ? AND nr_nadl = ?");
            // Binds dDroga.nrDrogi, the value read back from d_droga, together with the nr_nadl
            // text the caller passed in.
            dbStatement.bind(1,dDroga.nrDrogi);
            dbStatement.bind(2,nrNadl);

            if (dbStatement.step()){
                // Example: rows with dl 120.6 and 300.9 sum to 421.5, and column_int stores 421.
                dDroga.setDlugosc(dbStatement.column_int(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"sumDl")));
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds a d_odcinek row for the map extent through the shared query builder, then works out
     * where the extent centre falls along that section. The extent bounds are first widened
     * outward by getStringValueOf and turned into SQL text. Returns null when nothing is found or
     * the query fails, and in that case no kilometrage is computed. The attribute getters need the
     * kilometrage set here, so a DOdcinek built elsewhere without it cannot be passed to them.
     */
    public DOdcinek getSection(final int vectorSrid, final MapExtent extent){
        DOdcinek dOdcinek = null;
        final String minXStr = getStringValueOf(extent.getMinX(), true);
        final String minYStr = getStringValueOf(extent.getMinY(), true);
        final String maxXStr = getStringValueOf(extent.getMaxX(), false);
        final String maxYStr = getStringValueOf(extent.getMaxY(), false);
        final String srid = String.valueOf(vectorSrid);
        final String wspolrzednySrid = String.valueOf(WSPOLRZEDNE_SRID);
        extent.getCenter();
        // Only these four attributes are requested by name. BGeom, read below, is not in this
        // list, so the text returned by getQueryForGeometryWithAttributes has to supply it.
        List<String> columnsToSelect = new ArrayList<>();
        columnsToSelect.add("nr_drogi");
        columnsToSelect.add("nr_nadl");
        columnsToSelect.add("id_odcinka");
        columnsToSelect.add("km_global");

        // An empty StringBuilder is passed as the extra WHERE fragment, so this method adds no
        // condition of its own, unlike getGRoad. The first boolean is true only when the map SRID
        // differs from WSPOLRZEDNE_SRID: a vectorSrid of 2180 gives false and any other value
        // gives true.
        StringBuilder query = vectorDatabase.getQueryForGeometryWithAttributes("d_odcinek",columnsToSelect,new StringBuilder(),
                extent.getCenter(),minXStr,minYStr,maxXStr,maxYStr,srid,wspolrzednySrid,  !srid.equals(wspolrzednySrid), true
        );

        Stmt dbStatement = null;
        try {
            // The whole statement is plain SQL text with nothing bound, so the extent values reach
            // the database exactly as getStringValueOf formatted them.
            dbStatement = vectorDatabase.prepare(query.toString());
            // Only the first row is used; which row comes first depends on the ordering in the
            // built query.
            if (dbStatement.step()){
                // km_global and nr_nadl are read with column_int, so any fractional part in those
                // columns would be truncated. id_odcinka is read as a long, and the remaining
                // fields are left null at this stage.
                dOdcinek = new DOdcinek(null,
                        dbStatement.column_long(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"id_odcinka")),
                    null,null,
                        dbStatement.column_int(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"km_global")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"nr_drogi")),
                        null,null,
                        dbStatement.column_int(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"nr_nadl")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"BGeom")));
            }
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {

                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        // Kilometrage is computed after the statement is closed and only for a found section. The
        // attribute getters unbox getKilometraz(), so skipping this step would make them throw
        // NullPointerException.
        if (dOdcinek != null){
            calculateKilometerage(dOdcinek, JtsGeometryHelper.createCoordinate(extent.getCenter()));
        }

        return dOdcinek;
    }


    /**
     * Single-value getters like this one read only the first matching row. They return null when
     * no row matches or a dorvoza error occurs, because errors are printed and swallowed.
     */
    public DNawierz getRoadSurface(DOdcinek dOdcinek) {
        DNawierz retDNawierz = null;
        Stmt dbStatement = null;
        try {

            // Selects the d_nawierz row whose half-open range contains the kilometrage k, meaning
            // km_od <= k and km_do > k. With k = 1200, a row 1000–1200 does not match but a row
            // 1200–1500 does, so a boundary point goes to the range that starts there.
            dbStatement = vectorDatabase.prepare(
                    "SELECT d_rodz_naw_sl.rodz_naw_op,d_typ_naw_sl.typ_naw_op,d_mat_naw_sl.mat_naw_op FROM d_nawierz LEFT JOIN d_rodz_naw_sl ON d_nawierz.rodz_naw_k=d_rodz_naw_sl.rodz_naw_k LEFT JOIN d_typ_naw_sl ON d_nawierz.typ_naw_k=d_typ_naw_sl.typ_naw_k LEFT JOIN d_mat_naw_sl ON d_nawierz.mat_naw_k=d_mat_naw_sl.mat_naw_k WHERE d_nawierz.id_odcinka = ? AND (d_nawierz.km_od <= ? AND d_nawierz.km_do > ?)");
            // dOdcinek.idOdcinka and getKilometraz() must be non-null here. Unboxing a null throws
            // a NullPointerException, which the dorvoza catch does not handle.
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            // The same kilometrage fills both range placeholders, one for each bound. intValue()
            // gives the int that the km columns are compared with, and any fractional kilometrage
            // would be truncated toward zero.
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            // The three LEFT JOINs turn the kind, type and material codes into descriptions. A
            // code missing from its dictionary yields null text for that field, and the row is
            // still returned.
            if (dbStatement.step()){
                retDNawierz = new DNawierz(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"rodz_naw_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"typ_naw_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"mat_naw_op")),
                        null,
                        null,
                        null
                    );
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDNawierz;
    }

    /**
     * Copies the three values from KilometerageCalculator onto the section: kilometrage,
     * kilometrageSum, and the coordinate they were measured at. getSection passes the extent
     * centre as the coordinate, and must call this before any attribute getter is used.
     */
    private void calculateKilometerage(DOdcinek dOdcinek, Coordinate coordinate) {
            KilometrageInCoordinate kilometrageInCoordinate = KilometerageCalculator.calculateKilometrage(dOdcinek, coordinate);
            dOdcinek.setKilometraz(kilometrageInCoordinate.kilometrage);
            dOdcinek.setKilometrazSumaryczny(kilometrageInCoordinate.kilometrageSum);
            dOdcinek.setWspolrzedneKilometrazu(kilometrageInCoordinate.coordinate);
    }

    /**
     * Rounds an extent bound outward when it is above 200: a minimum is floored and a maximum is
     * ceiled, so the search box only grows. For example, a minimum of 512345.7 becomes "512345.0"
     * and a maximum of 512345.2 becomes "512346.0". Values of 200 or less, including negatives,
     * keep their fraction, so 150.3 stays "150.3". The text follows Java's double format, so
     * values of ten million or more print in exponent form such as "1.2E7".
     */
    private String getStringValueOf(double value, boolean isMin){
        if (value > 200){
            if (isMin){
                value = Math.floor(value);
            }
            else{
                value = Math.ceil(value);
            }
        }
        return String.valueOf(value);
    }

    /**
     * Reads the condition description for the range that contains the kilometrage. stan_k is
     * resolved through d_stan_sl, and the same range test, first-row rule and null-on-miss
     * behaviour as getRoadSurface apply.
     */
    public DStanNaw getRoadSurfaceCondition(DOdcinek dOdcinek){
        DStanNaw retDStanNaw = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_stan_sl.stan_op FROM d_stan_naw LEFT JOIN d_stan_sl ON d_stan_naw.stan_k=d_stan_sl.stan_k WHERE d_stan_naw.id_odcinka = ? AND (d_stan_naw.km_od <= ? AND d_stan_naw.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            // A row whose stan_k has no entry in d_stan_sl still produces a DStanNaw, with null
            // description text.
            if (dbStatement.step()){
                retDStanNaw = new DStanNaw(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"stan_op")),
                        null,
                        null,
                        null
                    );
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDStanNaw;
    }
    /**
     * Reads szer_j from the first d_szer_jezd range that contains the kilometrage. There is no
     * dictionary join here, so the stored number is returned directly.
     */
    public DSzerJezd getRoadWidth(DOdcinek dOdcinek){
        DSzerJezd retDSzerJezd = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_szer_jezd.szer_j FROM d_szer_jezd WHERE d_szer_jezd.id_odcinka = ? AND (d_szer_jezd.km_od <= ? AND d_szer_jezd.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            if (dbStatement.step()){
                retDSzerJezd = new DSzerJezd(
                        null,
                        null,
                        (float)dbStatement.column_double(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"szer_j")),
                        null,
                        null
                    );
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDSzerJezd;
    }
    /**
     * Same range lookup on d_szer_koron, returning szer_k narrowed to float as the third
     * constructor argument. Null comes back when no range covers the kilometrage.
     */
    public DSzerKoron getTreeCrown(DOdcinek dOdcinek){
        DSzerKoron retDSzerKoron = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_szer_koron.szer_k FROM d_szer_koron WHERE d_szer_koron.id_odcinka = ? AND (d_szer_koron.km_od <= ? AND d_szer_koron.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            if (dbStatement.step()){
                retDSzerKoron = new DSzerKoron(
                        null,
                        null,
                        (float)dbStatement.column_double(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"szer_k")),
                        null,
                        null
                    );
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDSzerKoron;
    }
    /**
     * Range lookup on d_dojazd_poz. nr_doj_poz is read with column_string, so the value is
     * returned as text whatever its stored type.
     */
    public DDojazdPoz getFireProtectionRoute(DOdcinek dOdcinek){
        DDojazdPoz retDDojazdPoz = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_dojazd_poz.nr_doj_poz FROM d_dojazd_poz WHERE d_dojazd_poz.id_odcinka = ? AND (d_dojazd_poz.km_od <= ? AND d_dojazd_poz.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            if (dbStatement.step()){
                retDDojazdPoz = new DDojazdPoz(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"nr_doj_poz")),
                        null,
                        null,
                        null
                    );
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDDojazdPoz;
    }
    /**
     * Unlike the single-value getters, this collects every d_ogranicz row whose range contains the
     * kilometrage, with the kind resolved through d_rodz_ogr_sl. The list is created on the first
     * row, so callers get null rather than an empty list when nothing matches. If an error occurs
     * after some rows were read, those rows are still returned.
     */
    public List<DOgranicz> getLimitations(DOdcinek dOdcinek){
        ArrayList<DOgranicz> retDOgranicz = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_rodz_ogr_sl.rodz_ogr_op,d_ogranicz.rodz_ogr_in,d_ogranicz.wart_ogr,d_ogranicz.trwale,d_ogranicz.data_od,d_ogranicz.data_do FROM d_ogranicz LEFT JOIN d_rodz_ogr_sl ON d_rodz_ogr_sl.rodz_ogr_k=d_ogranicz.rodz_ogr_k WHERE d_ogranicz.id_odcinka = ? AND (d_ogranicz.km_od <= ? AND d_ogranicz.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            while (dbStatement.step()){
                // Lazy creation is what makes "no rows" return null, so callers must check for
                // null before iterating.
                if (retDOgranicz == null){
                    retDOgranicz= new ArrayList<>();
                }
                // data_od and data_do are kept as the raw text from the columns, with no date
                // parsing here. wart_ogr is narrowed to float, and trwale is passed on as text.
                retDOgranicz.add(new DOgranicz(
                        null,
                    dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"rodz_ogr_op")),
                                dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"rodz_ogr_in")),
                                (float)dbStatement.column_double(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"wart_ogr")),
                                dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"trwale")),
                                null,
                                dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"data_od")),
                                dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"data_do")),
                        null,
                        null));
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDOgranicz;
    }
    /**
     * Collects each d_obciaz_pr row covering the kilometrage. Each result pairs the dictionary
     * description obc_pr_op with the row's own obc_pr_in, and an unknown code leaves the
     * description null. Returns null when nothing matches.
     */
    public List<DObciazPr> getLegalBurdens(DOdcinek dOdcinek){
        ArrayList<DObciazPr> retDObciazPr = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_obc_pr_sl.obc_pr_op,d_obciaz_pr.obc_pr_in FROM d_obciaz_pr LEFT JOIN d_obc_pr_sl ON d_obciaz_pr.obc_pr_k=d_obc_pr_sl.obc_pr_k WHERE d_obciaz_pr.id_odcinka = ? AND (d_obciaz_pr.km_od <= ? AND d_obciaz_pr.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            while (dbStatement.step()){
                if (retDObciazPr == null){
                    retDObciazPr= new ArrayList<>();
                }
                retDObciazPr.add(new DObciazPr(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"obc_pr_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"obc_pr_in")),
                        null,
                        null,
                        null));
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDObciazPr;
    }
    /**
     * Collects the podbud_op description of each d_podbud row covering the kilometrage, returning
     * null instead of an empty list when none do.
     */
    public List<DPodbud> getRoadFoundation(DOdcinek dOdcinek){
        ArrayList<DPodbud> retDPodbud = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_podbud_sl.podbud_op FROM d_podbud LEFT JOIN d_podbud_sl ON d_podbud.podbud_k=d_podbud_sl.podbud_k WHERE d_podbud.id_odcinka = ? AND (d_podbud.km_od <= ? AND d_podbud.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            while (dbStatement.step()){
                if (retDPodbud == null){
                    retDPodbud= new ArrayList<>();
                }
                retDPodbud.add(new DPodbud(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"podbud_op")),
                        null,
                        null,
                        null));
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDPodbud;
    }
    /**
     * Reads the first d_row_przydr row in range. dwustronny and zakryty are returned as strings,
     * so whatever encoding the table uses for them passes through unchanged.
     */
    public DRowPrzydr getRoadsideDitch(DOdcinek dOdcinek){
        DRowPrzydr retDRowPrzydr = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_row_przydr.dwustronny,d_row_przydr.zakryty FROM d_row_przydr WHERE d_row_przydr.id_odcinka = ? AND (d_row_przydr.km_od <= ? AND d_row_przydr.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            if (dbStatement.step()){
                retDRowPrzydr = new DRowPrzydr(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"dwustronny")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"zakryty")),
                        null,
                        null,
                        null
                    );
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDRowPrzydr;
    }
    /**
     * Collects each d_konst_op row covering the kilometrage with its type description, its own
     * typ_kon_in text and nr_inw. The list is created lazily, so no match returns null.
     */
    public List<DKonstOp> getRetainingStructures(DOdcinek dOdcinek){
        ArrayList<DKonstOp> retDKonstOp = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_typ_kon_sl.typ_kon_op,d_konst_op.typ_kon_in,d_konst_op.nr_inw FROM d_konst_op LEFT JOIN d_typ_kon_sl ON d_konst_op.typ_kon_k=d_typ_kon_sl.typ_kon_k WHERE d_konst_op.id_odcinka = ? AND (d_konst_op.km_od <= ? AND d_konst_op.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            while (dbStatement.step()){
                if (retDKonstOp == null){
                    retDKonstOp= new ArrayList<>();
                }
                retDKonstOp.add(new DKonstOp(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"typ_kon_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"typ_kon_in")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"nr_inw")),
                        null,
                        null,
                        null));
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDKonstOp;
    }
    /**
     * Only nr_inw of the first d_inwent row whose range contains the kilometrage is read; the
     * other DInwent fields stay null.
     */
    public DInwent getInventory(DOdcinek dOdcinek){
        DInwent retDInwent = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_inwent.nr_inw FROM d_inwent WHERE d_inwent.id_odcinka = ? AND (d_inwent.km_od <= ? AND d_inwent.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            if (dbStatement.step()){
                retDInwent = new DInwent(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"nr_inw")),
                        null,
                        null,
                        null
                    );
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDInwent;
    }
    /**
     * Collects zalec_op and zalec_in from each d_zalecenie row covering the kilometrage. An
     * unknown zalec_k leaves zalec_op null while zalec_in is still returned.
     */
    public List<DZalecenie> getOrders(DOdcinek dOdcinek){
        ArrayList<DZalecenie> retDZalecenie = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_zalec_sl.zalec_op,d_zalecenie.zalec_in FROM d_zalecenie LEFT JOIN d_zalec_sl ON d_zalecenie.zalec_k=d_zalec_sl.zalec_k WHERE d_zalecenie.id_odcinka = ? AND (d_zalecenie.km_od <= ? AND d_zalecenie.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            while (dbStatement.step()){
                if (retDZalecenie == null){
                    retDZalecenie= new ArrayList<>();
                }
                retDZalecenie.add(new DZalecenie(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"zalec_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"zalec_in")),
                        null,
                        null,
                        null));
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDZalecenie;
    }
    /**
     * Uses an inner JOIN to f_arodes, unlike the LEFT JOINs elsewhere. A d_wydziel row whose
     * id_wydziel has no matching arodes_int_num is therefore dropped, not returned with a null
     * address, so the list may be shorter than the number of d_wydziel rows in range.
     */
    public List<DWydziel> getSubareas(DOdcinek dOdcinek){
        ArrayList<DWydziel> retDWydziel = null;
        Stmt dbStatement = null;
        try {
            dbStatement = vectorDatabase.prepare(
                    "SELECT f_arodes.adress_forest" +
                            " FROM d_wydziel JOIN f_arodes ON d_wydziel.id_wydziel=f_arodes.arodes_int_num" +
                            " WHERE d_wydziel.id_odcinka = ? AND (d_wydziel.km_od <= ? AND d_wydziel.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            while (dbStatement.step()){
                if (retDWydziel == null){
                    retDWydziel= new ArrayList<>();
                }
                retDWydziel.add(new DWydziel(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"adress_forest")),
                        null,
                        null,
                        null));
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDWydziel;
    }
    /**
     * Reads dwu_kier and zgod_kier as text from the first d_kier_wywoz row whose range contains
     * the kilometrage.
     */
    public DKierWywoz getRoadDirection(DOdcinek dOdcinek){
        DKierWywoz retDKierWywoz = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_kier_wywoz.dwu_kier,d_kier_wywoz.zgod_kier FROM d_kier_wywoz WHERE d_kier_wywoz.id_odcinka = ? AND (d_kier_wywoz.km_od <= ? AND d_kier_wywoz.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            if (dbStatement.step()){
                retDKierWywoz = new DKierWywoz(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"dwu_kier")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"zgod_kier")),
                        null,
                        null,
                        null,
                        null
                    );
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDKierWywoz;
    }
    /**
     * d_wodosp rows hold a single km instead of a range, so the query tests a window around it:
     * km-10 <= k and km+10 > k. An object at km 500 matches integer kilometrages 490 through 509,
     * and objects less than 20 apart can both be returned for one point. Material and condition
     * come through LEFT JOINs.
     */
    public List<DWodosp> getWaterfalls(DOdcinek dOdcinek){
        ArrayList<DWodosp> retDWodosp = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_material_sl.mat_op,d_stan_sl.stan_op,d_wodosp.nr_inw FROM d_wodosp LEFT JOIN d_material_sl ON d_wodosp.mat_k=d_material_sl.mat_k LEFT JOIN d_stan_sl ON d_wodosp.stan_k=d_stan_sl.stan_k WHERE d_wodosp.id_odcinka = ? AND (d_wodosp.km-10 <= ? AND d_wodosp.km+10 > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            while (dbStatement.step()){
                if (retDWodosp == null){
                    retDWodosp= new ArrayList<>();
                }
                retDWodosp.add(new DWodosp(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"nr_inw")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"mat_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"stan_op")),
                        null,
                        null));
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDWodosp;
    }
    /**
     * Only the id of the first matching d_utw_pob row is read, with column_int. The result shows
     * that a range exists at this kilometrage but carries no other attribute.
     */
    public DUtwPob getPavedRoadside(DOdcinek dOdcinek){
        DUtwPob retDUtwPob = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_utw_pob.id_utw_pob FROM d_utw_pob WHERE d_utw_pob.id_odcinka = ? AND (d_utw_pob.km_od <= ? AND d_utw_pob.km_do > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            if (dbStatement.step()){
                retDUtwPob = new DUtwPob(
                        dbStatement.column_int(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"id_utw_pob")),
                        null,
                        null,
                        null
                    );
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDUtwPob;
    }
    /**
     * Uses the same ±10 window as getWaterfalls on d_urzadzenie.km and collects every matching
     * device. The urzadz_k and znak_k codes are returned raw beside the urzadz_op description.
     * Only the device kind, material and condition are resolved through dictionaries; the sign
     * code is not.
     */
    public List<DUrzadzenie> getTrafficSafetyDevices(DOdcinek dOdcinek){
        ArrayList<DUrzadzenie> retDUrzadzenie = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_urzadz_sl.urzadz_op,d_urzadzenie.urzadz_in,d_urzadzenie.urzadz_k,d_urzadzenie.znak_k,d_urzadzenie.znak_in,d_urzadzenie.znak_uwagi,d_urzadzenie.nr_inw,d_material_sl.mat_op,d_stan_sl.stan_op FROM d_urzadzenie LEFT JOIN d_urzadz_sl ON d_urzadzenie.urzadz_k=d_urzadz_sl.urzadz_k LEFT JOIN d_material_sl ON d_urzadzenie.mat_k=d_material_sl.mat_k LEFT JOIN d_stan_sl ON d_urzadzenie.stan_k=d_stan_sl.stan_k WHERE d_urzadzenie.id_odcinka = ? AND (d_urzadzenie.km-10 <= ? AND d_urzadzenie.km+10 > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            while (dbStatement.step()){
                if (retDUrzadzenie == null){
                    retDUrzadzenie= new ArrayList<>();
                }
                // The constructor order differs from the SELECT order; urzadz_k, for example, is
                // passed before urzadz_in. Any change has to keep these arguments aligned with the
                // DUrzadzenie constructor.
                retDUrzadzenie.add(new DUrzadzenie(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"urzadz_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"urzadz_k")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"urzadz_in")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"nr_inw")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"mat_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"stan_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"znak_k")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"znak_in")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"znak_uwagi")),
                        null,
                        null));
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDUrzadzenie;
    }
    /**
     * Same ±10 window on d_ob_infr.km, collecting every object near the kilometrage. Four LEFT
     * JOINs resolve type, material, surface material and condition, so unknown codes give null
     * descriptions.
     */
    public List<DObInfr> getInfrastructureObjects(DOdcinek dOdcinek){
        ArrayList<DObInfr> retDObInfr = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_typ_ob_sl.typ_ob_op,d_ob_infr.typ_ob_in,d_ob_infr.typ_ob_k,d_ob_infr.nr_inw,d_ob_infr.drozn_k,d_material_sl.mat_op,d_mat_naw_sl.mat_naw_op,d_stan_sl.stan_op,d_ob_infr.wym_szer,d_ob_infr.wym_dl,d_ob_infr.wym_sred,d_ob_infr.czasowy,d_ob_infr.projekt FROM d_ob_infr LEFT JOIN d_typ_ob_sl ON d_ob_infr.typ_ob_k=d_typ_ob_sl.typ_ob_k LEFT JOIN d_material_sl ON d_ob_infr.mat_k=d_material_sl.mat_k LEFT JOIN d_mat_naw_sl ON d_ob_infr.mat_naw_k=d_mat_naw_sl.mat_naw_k LEFT JOIN d_stan_sl ON d_ob_infr.stan_k=d_stan_sl.stan_k WHERE d_ob_infr.id_odcinka = ? AND (d_ob_infr.km-10 <= ? AND d_ob_infr.km+10 > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            while (dbStatement.step()){
                if (retDObInfr == null){
                    retDObInfr= new ArrayList<>();
                }
                // mat_naw_op is passed before mat_op. wym_dl is read as an int, while wym_szer and
                // wym_sred are narrowed to float. The argument order must match the DObInfr
                // constructor.
                retDObInfr.add(new DObInfr(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"typ_ob_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"typ_ob_k")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"typ_ob_in")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"nr_inw")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"mat_naw_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"mat_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"stan_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"drozn_k")),
                        dbStatement.column_int(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"wym_dl")),
                        (float)dbStatement.column_double(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"wym_szer")),
                        (float)dbStatement.column_double(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"wym_sred")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"projekt")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"czasowy")),
                        null,
                        null));
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDObInfr;
    }
    /**
     * Collects nodes within the ±10 window of d_wezel.km. Each result carries the kind
     * description, uzgodniony and nr_wezla as text.
     */
    public List<DWezel> getNodes(DOdcinek dOdcinek){
        ArrayList<DWezel> retDWezel = null;
        Stmt dbStatement = null;
        try {

            dbStatement = vectorDatabase.prepare(
                    "SELECT d_wezel.nr_wezla,d_r_wezla_sl.r_wezla_op,d_wezel.uzgodniony FROM d_wezel LEFT JOIN d_r_wezla_sl ON d_wezel.r_wezla_k=d_r_wezla_sl.r_wezla_k WHERE d_wezel.id_odcinka = ? AND (d_wezel.km-10 <= ? AND d_wezel.km+10 > ?)");
            dbStatement.bind(1,dOdcinek.idOdcinka.longValue());
            dbStatement.bind(2,dOdcinek.getKilometraz().intValue());
            dbStatement.bind(3,dOdcinek.getKilometraz().intValue());

            while (dbStatement.step()){
                if (retDWezel == null){
                    retDWezel= new ArrayList<>();
                }
                retDWezel.add(new DWezel(
                        null,
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"r_wezla_op")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"uzgodniony")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"nr_wezla")),
                        null,
                        null));
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        return retDWezel;
    }

    /**
     * Finds a g_droga feature near the extent centre and records the point on its geometry closest
     * to that centre. With a current road and any mode other than GPS_POINTER, the search is
     * limited to features with the same wlasnosc and rodz_dr values as that road. Returns null
     * when nothing is found, the query fails, or BGeom cannot be parsed as WKT.
     */
    public GDroga getGRoad(final int vectorSrid, final MapExtent extent, final GDroga currentGroad, final RoadIdentificationTool.OperationMode operationMode){
        GDroga retGDroga = null;
        final String minXStr = getStringValueOf(extent.getMinX(), true);
        final String minYStr = getStringValueOf(extent.getMinY(), true);
        final String maxXStr = getStringValueOf(extent.getMaxX(), false);
        final String maxYStr = getStringValueOf(extent.getMaxY(), false);
        final String srid = String.valueOf(vectorSrid);
        final String wspolrzednySrid = String.valueOf(WSPOLRZEDNE_SRID);
        List<String> columnsToSelect = new ArrayList<>();
        columnsToSelect.add("wlasnosc");
        columnsToSelect.add("szer_j");
        columnsToSelect.add("km_global");
        columnsToSelect.add("nr_drogi");
        columnsToSelect.add("rodz_dr");
        columnsToSelect.add("stan");
        columnsToSelect.add("mat_naw");
        columnsToSelect.add("rodz_ogr");
        columnsToSelect.add("wart_ogr");
        columnsToSelect.add("pk_uid");

        StringBuilder sqlWhere = new StringBuilder();
        // Each appended fragment ends in AND, so the open clause is handed to
        // getQueryForGeometryWithAttributes to complete.
        sqlWhere.append(" distance <= 50 AND ");

        // With no current road, or in GPS_POINTER mode, only the distance condition is applied.
        if (currentGroad != null && !RoadIdentificationTool.OperationMode.GPS_POINTER.equals(operationMode)){
            // values are embedded in double quotes, so embedded quotes are doubled
            sqlWhere.append(" \"");
            // String.valueOf turns a null field into the text null, which is then compared like
            // any other value. A value a"b is written as "a""b".
            sqlWhere.append(String.valueOf(currentGroad.wlasnosc).replace("\"", "\"\""));
            sqlWhere.append("\" = wlasnosc AND \"");
            sqlWhere.append(String.valueOf(currentGroad.rodzaj).replace("\"", "\"\""));
            sqlWhere.append("\" = rodz_dr AND ");
        }

        // The boolean flags follow getSection: the first is true only when the map SRID differs
        // from WSPOLRZEDNE_SRID.
        StringBuilder query = vectorDatabase.getQueryForGeometryWithAttributes("g_droga", columnsToSelect, sqlWhere,
                extent.getCenter(), minXStr, minYStr, maxXStr, maxYStr, srid,
                wspolrzednySrid, !srid.equals(wspolrzednySrid), true
        );

        Stmt dbStatement = null;
        try {
            dbStatement = vectorDatabase.prepare(query.toString());
            // Only the first row is used. pk_uid is read as text and kept for the later distance
            // queries.
            if (dbStatement.step()){
                retGDroga = new GDroga(
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"wlasnosc")),
                        dbStatement.column_double(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"szer_j")),
                        dbStatement.column_int(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"km_global")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"BGeom")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"nr_drogi")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"rodz_dr")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"stan")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"mat_naw")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"rodz_ogr")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"wart_ogr")),
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement,"pk_uid"))
                        );
            }
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {

                if(dbStatement != null){
                    dbStatement.close();
                }
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        // Parsing runs after the statement is closed. A ParseException discards the road entirely
        // instead of returning it without a coordinate.
        if (retGDroga != null){
            try {
                final Geometry geometry = new WKTReader().read(retGDroga.getGeometry());
                // The closest point to the extent centre is stored here. The getAll…AtDistance
                // methods later read it back through getWspolrzedneKilometrazu() as their
                // reference point.
                retGDroga.setWspolrzedneKilometrazu(KilometerageCalculator.findTheClosestPoint(geometry, JtsGeometryHelper.createCoordinate(extent.getCenter())));
            } catch (ParseException e) {
                e.printStackTrace();
                retGDroga = null;
            }
        }
        return retGDroga;
    }

    /**
     * Lists kod_ob for each g_obinfr feature returned by the distance query built from the main
     * road's pkUid and its closest-point coordinate. That coordinate is set by getGRoad, so the
     * road passed in should come from it. mainGDroga must be non-null because it is dereferenced.
     * Unlike the d_ getters, this always returns a list, which is empty when nothing is found or
     * the query fails.
     */
    public List<GObinfr> getAllGObinfrAtDistance(final int vectorSrid, final MapExtent extent, double distance, GDroga mainGDroga){
        final String srid = String.valueOf(vectorSrid);
        final String wspolrzednySrid = String.valueOf(WSPOLRZEDNE_SRID);
        List<String> columnsToSelect = new ArrayList<>();
        columnsToSelect.add("kod_ob");

        // Uses getAllGeometriesAtDistance instead of the extent-based builder; the SRID flag is
        // true only when vectorSrid differs from WSPOLRZEDNE_SRID.
        StringBuilder query = vectorDatabase.getAllGeometriesAtDistance("g_obinfr",columnsToSelect,
                distance,srid,wspolrzednySrid,
                !srid.equals(wspolrzednySrid), true, mainGDroga.pkUid, mainGDroga.getWspolrzedneKilometrazu()
        );

        // The list is created up front, so a failure yields an empty list and rows read before an
        // error stay in it.
        ArrayList<GObinfr> allGObinfr = new ArrayList<>();
        Stmt dbStatement = null;
        try {
            dbStatement = vectorDatabase.prepare(query.toString());
            while (dbStatement.step()){
                allGObinfr.add( new GObinfr(
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement, "kod_ob"))
                ));

            }
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {

                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }

        return allGObinfr;
    }


    /**
     * Same flow as getAllGObinfrAtDistance over g_urzadz, reading only the urzadz column. It needs
     * a non-null mainGDroga whose pkUid and coordinate come from getGRoad, and it returns an empty
     * list on no match or error.
     */
    public List<GUrzadz> getAllGUrzadzAtDistance(final int vectorSrid,  double distance, GDroga mainGDroga){
        final String srid = String.valueOf(vectorSrid);
        final String wspolrzednySrid = String.valueOf(WSPOLRZEDNE_SRID);
        List<String> columnsToSelect = new ArrayList<>();
        columnsToSelect.add("urzadz");

        StringBuilder query = vectorDatabase.getAllGeometriesAtDistance("g_urzadz",columnsToSelect,
                distance,srid,wspolrzednySrid,
                !srid.equals(wspolrzednySrid), true, mainGDroga.pkUid, mainGDroga.getWspolrzedneKilometrazu()
        );

        ArrayList<GUrzadz> allGObinfr = new ArrayList<>();
        Stmt dbStatement = null;
        try {
            dbStatement = vectorDatabase.prepare(query.toString());
            while (dbStatement.step()){
                allGObinfr.add( new GUrzadz(
                        dbStatement.column_string(vectorDatabase.findColumnIdxByNameInStmt(dbStatement, "urzadz"))
                ));

            }
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {

                if(dbStatement != null){
                    dbStatement.close();
                }

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }

        return allGObinfr;
    }

}
