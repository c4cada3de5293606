/*
 * Holds one road segment from g_siec: its geometry, its length dl, the two node ids it joins, and
 * its restriction values. The constructor turns two text flags into booleans and derives a fixed
 * integer weight from the ownership prefix, the road-kind prefix and the length.
 * getWeightForDistance scales that weight to part of the segment. The string constants name the
 * table and columns that GraphDb queries and reads.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.model;

import android.content.res.Resources;

import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.RoadIdentifiableModel;

public class GSiec implements RoadIdentifiableModel {

    public final int dl;
    public final String idOb;
    public final String wlasnosc;
    public final String rodzDr;
    public final double ogr_nosn;
    public final boolean ogr_brakp;
    public final boolean ogr_pnnach;
    public final double ogr_wys;
    public final double ogr_szer;
    public final double ogr_nach;
    public final double szer_j;
    public final Geometry geometry;
    public final int wezelWe;
    public final int wezelWy;
    public final String stan;

    public final int weight;

    /**
     * GraphDb uses these names to build queries and to find result columns by name.
     */
    public static final String TABLE_NAME = "g_siec";

    public static final String WEZEL_WE = "wezel_we";
    public static final String WEZEL_WY = "wezel_wy";
    public static final String DL = "dl";
    public static final String WLASNOSC = "wlasnosc";
    public static final String RODZ_DR = "rodz_dr";
    public static final String STAN = "stan";
    public static final String OGR_NOSN = "ogr_nosn";
    public static final String OGR_BRAKP = "ogr_brakp";
    public static final String OGR_PNNACH = "ogr_pnnach";
    public static final String OGR_WYS = "ogr_wys";
    public static final String OGR_SZER = "ogr_szer";
    public static final String OGR_NACH = "ogr_nach";
    public static final String SZER_J = "szer_j";
    public static final String ID_OB = "id_ob";
    public static final String GEOMETRY = "Geometry";

    public GSiec(Geometry g, String id_ob, int dl, String wlasnosc, String rodz_dr, int wezel_we, int wezel_wy, String stan,
                 double ogr_nosn, String ogr_brakp, String ogr_pnnach, double ogr_wys, double ogr_szer, double ogr_nach, double szer_j) {
        super();
        this.idOb = id_ob;
        this.dl = dl;
        this.wezelWe = wezel_we;
        this.wezelWy = wezel_wy;
        this.geometry = g;
        this.wlasnosc = wlasnosc;
        this.rodzDr = rodz_dr;
        this.stan = stan;
        this.ogr_nosn = ogr_nosn;
        // True only for the exact text "T". Null or any other text gives false.
        this.ogr_brakp = "T".equals(ogr_brakp);
        this.ogr_pnnach = "T".equals(ogr_pnnach);
        this.ogr_wys = ogr_wys;
        this.ogr_szer = ogr_szer;
        this.ogr_nach = ogr_nach;
        this.szer_j = szer_j;
        // This call must stay after dl, wlasnosc and rodzDr are assigned, because getWeight reads
        // them. A null wlasnosc throws NullPointerException here.
        this.weight = getWeight();
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
            // The resources argument is not used. The object carries id -1, SRID 2180 and the
            // multilinestring type.
            return new IdentifiedGeometryObject(this.geometry,
                    -1L,
                    TABLE_NAME,
                    "",
                    2180,
                    null,
                    LayerVectorAttributeType.MULTILINESTRING,
                    false,
                    false);
    }

    /**
     * The weight is (10000 + factor * dl) * 100, truncated to int. When wlasnosc starts with
     * "DROGI L", the factor runs from 1.0 to 1.7 by rodzDr prefix. It is 1.1 for "DROGI I" and 1.0
     * otherwise. For example, "L GLOWNA" with dl 200 gives 10220, and times 100 gives 1022000.
     */
    private int getWeight() {
        double weigh;
        int area = 10000;
        if (wlasnosc.startsWith("DROGI L")) {
            if (rodzDr.startsWith("L STRATEG")) {
                weigh = area + 1.0 * dl;
            } else if (rodzDr.startsWith("L GLOWNA")) {
                weigh = area + 1.1 * dl;
            } else if (rodzDr.startsWith("L BOCZNA")) {
                weigh = area + 1.3 * dl;
            } else if (rodzDr.startsWith("L DOJAZD")) {
                weigh = area + 1.5 * dl;
            } else {
                weigh = area + 1.7 * dl;
            }
        } else {
            if (wlasnosc.startsWith("DROGI I")) {
                weigh = area + 1.1 * dl;
            } else {
                weigh = area + 1.0 * dl;
            }
        }
        return (int) (weigh * 100);
    }

    /**
     * Prorates the weight by the fraction of the segment covered. For example, distance 100 on dl
     * 200 with weight 1022000 gives 511000. A dl of 0 yields Infinity, or NaN when distance is
     * also 0.
     */
    public double getWeightForDistance(double distance) {
        return distance / dl * weight;
    }

    /**
     * Zero or negative numeric values count as no restriction.
     */
    public boolean hasLimitations() {
        return (ogr_nosn > 0.0d || ogr_brakp || ogr_pnnach ||
                ogr_wys > 0.0d || ogr_szer > 0.0d || ogr_nach > 0.0d);
    }

    /**
     * Matches on id_ob, dl and both node ids, and ignores geometry and restrictions. Because this
     * overload takes a GSiec, calls through equals(Object) do not reach it. A null argument or a
     * null idOb throws NullPointerException.
     */
    public boolean equals(GSiec object) {
        boolean equals = this.idOb.equals(object.idOb);
        equals = equals && this.dl == object.dl;
        equals = equals && this.wezelWe == object.wezelWe;
        equals = equals && this.wezelWy == object.wezelWy;
        return equals;
    }
}
