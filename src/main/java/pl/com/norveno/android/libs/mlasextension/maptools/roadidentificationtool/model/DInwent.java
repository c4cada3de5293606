/*
 * Holds one d_inwent row and turns it into an IdentifiedGeometryObject with no geometry. The
 * inventory number nrInw serves as both the header and the only displayed attribute. The
 * column-name constants match the stored fields. The id, section id and km range are kept for
 * callers but not shown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DInwent implements RoadIdentifiableModel {

	public static final String TABLE_NAME = "d_inwent";
	public static final String KM_DO = "km_do";
	public static final String KM_OD = "km_od";
	public static final String ID_ODCINKA = "id_odcinka";
	public static final String NR_INW = "nr_inw";
	public static final String ID_INWENT = "id_inwent";

	public final Integer idInwent;
	public final String nrInw;
	public final Long idOdcinka;
	public final Integer kmDo;
	public final Integer kmOd;

	/**
	 * Takes kmOd before kmDo, the reverse of the field order. Swapped arguments would swap the
	 * range without error.
	 */
	public DInwent(Integer idInwent, String nrInw, Long idOdcinka, Integer kmOd, Integer kmDo) {
		this.idInwent = idInwent;
		this.nrInw = nrInw;
		this.idOdcinka = idOdcinka;
		this.kmOd = kmOd;
		this.kmDo = kmDo;
	}

	@Override
	public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {

		// No geometry and no geometry type are passed, so this entry is attribute-only.
		IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME,
			resources.getString(R.string.road_identification_d_inwent_title), 2180, null, null, false, false);

		// The header is the title, ": " and nrInw, for example "title: A-7".
		result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_inwent_title) + ": "
				+ nrInw);

		result.addAttribute(NR_INW, nrInw,
			resources.getString(R.string.road_identification_d_inwent_numer_inwentarzowy), LayerVectorAttributeType.STRING);

		return result;
	}
}
