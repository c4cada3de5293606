/*
 * Builds a fingerprint of one surveyed feature. Five attribute values are joined with semicolons
 * in a fixed order, followed by the first coordinate of the feature's point geometry. The
 * resulting text is hashed with SHA-1 and returned as Base64. getAttributeValueForType supplies
 * each value, and it aborts the whole calculation with an exception when a required attribute type
 * is absent. getFirstCoordStringInWgs turns the parsed geometry into "x;y" text.
 */
package pl.com.norveno.android.amldata;

import android.util.Base64;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class SurveyHashCalculator {
    public static String calculateSurveyHash(String layerName, List<LayerAttributeValue> attributesValues) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        sb.append(getAttributeValueForType(layerName, attributesValues, LayerVectorAttributeType.UUID));
        sb.append(";");//0
        sb.append(getAttributeValueForType(layerName, attributesValues, LayerVectorAttributeType.CREATE_DATE));
        sb.append(";");//1
        sb.append(getAttributeValueForType(layerName, attributesValues, LayerVectorAttributeType.MOD_DATE));
        sb.append(";");//2
        sb.append(getAttributeValueForType(layerName, attributesValues, LayerVectorAttributeType.USER));
        sb.append(";");//3
        sb.append(getAttributeValueForType(layerName, attributesValues, LayerVectorAttributeType.SURVEY_METHOD));
        sb.append(";");//4
        // Field 5 is left empty: two separators in a row keep the coordinate at the same position
        // in the text.
        sb.append(";");//5
        Geometry geom;
        WKTReader reader = new WKTReader();
        // If the POINT value is not valid WKT, the coordinate part is left out and the hash is
        // computed from the attribute part alone.
        try {
            geom = reader.read(getAttributeValueForType(layerName, attributesValues, LayerVectorAttributeType.POINT));
            sb.append(getFirstCoordStringInWgs(geom));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] buffer = sb.toString().getBytes("UTF-8");
        md.update(buffer, 0, buffer.length);
        // NO_WRAP keeps the result on one line. The 20-byte SHA-1 digest always encodes to 28
        // characters.
        return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
    }

    /**
     * Returns x and y of the first coordinate of the geometry in format <x>;<y>, rounded to four decimal places.
     *
     * @param geometry
     * @return
     */
    private static String getFirstCoordStringInWgs(Geometry geometry) {
        // Only the first vertex is used, so a geometry with more points contributes just its first
        // coordinate.
        return NumberUtils.roundToDecimalPlaces(geometry.getCoordinates()[0].x, 4) + ";" + NumberUtils.roundToDecimalPlaces(geometry.getCoordinates()[0].y, 4);
    }

    /**
     * Returns the text value of the first attribute of the given type.
     *
     * @param layerName
     * @param attributesValues
     * @param type
     * @return
     */
    public static String getAttributeValueForType(String layerName, List<LayerAttributeValue> attributesValues, LayerVectorAttributeType type) {
        // The first matching attribute wins, and later duplicates of the same type are ignored. A
        // null text value is appended by the caller's StringBuilder as "null".
        for (LayerAttributeValue attributeValue : attributesValues) {
            if (attributeValue.getAttrType().equals(type)) return attributeValue.getAttrTextValue();
        }

        // Reached when no attribute has the type, including when the list is empty. It propagates
        // out of calculateSurveyHash uncaught.
        throw new IllegalStateException("Layer '" + layerName + "' definition is invalid. No required attribute '" + type.toString() + "'");
    }


}
