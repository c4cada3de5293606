/*
 * Holds one d_dojazd_poz row, with its column names kept as constants, and turns it into an
 * IdentifiedGeometryObject for the road identification list. The object has no geometry, uses the
 * table name as its layer key and a localized title, and shows nrDojPoz both in the expanded
 * header and as its only string attribute. The id, section id and km range are stored for callers
 * but not displayed.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DDojazdPoz implements RoadIdentifiableModel {

	public static final String TABLE_NAME = "d_dojazd_poz";
	public static final String KM_DO = "km_do";
	public static final String KM_OD = "km_od";
	public static final String ID_ODCINKA = "id_odcinka";
	public static final String NR_DOJ_POZ = "nr_doj_poz";
	public static final String ID_DOJ_POZ = "id_doj_poz";

	public final Integer idDojPoz;
	public final String nrDojPoz;
	public final Long idOdcinka;
	public final Integer kmDo;
	public final Integer kmOd;

	/**
	 * Takes kmOd before kmDo, the reverse of the field order. Swapping the two arguments at a call
	 * site would silently swap the range.
	 */
	public DDojazdPoz(Integer idDojPoz, String nrDojPoz, Long idOdcinka, Integer kmOd, Integer kmDo) {
		this.idDojPoz = idDojPoz;
		this.nrDojPoz = nrDojPoz;
		this.idOdcinka = idOdcinka;
		this.kmOd = kmOd;
		this.kmDo = kmDo;
	}

	@Override
	public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {

		// Geometry and geometry type are both null, so this entry carries attributes only.
		IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME,
			resources.getString(R.string.road_identification_d_dojazd_poz_title), 2180, null, null, false, false);

		// The header is the localized title, ": " and the number, for example "title: 12". By Java
		// string concatenation, a null nrDojPoz prints as "null".
		result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_dojazd_poz_title) + ": "
				+ nrDojPoz);

		result.addAttribute(NR_DOJ_POZ, nrDojPoz,
			resources.getString(R.string.road_identification_d_dojazd_poz_numer), LayerVectorAttributeType.STRING);

		return result;
	}

}
