/*
 * Holds one d_nawierz row and turns it into an IdentifiedGeometryObject with no geometry. The
 * object is opened on start and headed by the title and matNawK. It shows kind, type and material
 * as three string attributes, added in that order and regardless of their values. The ids and km
 * range are kept for callers but not displayed.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DNawierz implements RoadIdentifiableModel {

	public static final String TABLE_NAME = "d_nawierz";
	public static final String KM_DO = "km_do";
	public static final String KM_OD = "km_od";
	public static final String ID_ODCINKA = "id_odcinka";
	public static final String RODZ_NAW_K = "rodz_naw_k";
	public static final String TYP_NAW_K = "typ_naw_k";
	public static final String MAT_NAW_K = "mat_naw_k";
	public static final String ID_NAWIERZ = "id_nawierz";

	public final Integer idNawierz;
	public final String rodzNawK;
	public final String typNawK;
	public final String matNawK;
	public final Long idOdcinka;
	public final Integer kmDo;
	public final Integer kmOd;

	/**
	 * Takes kmOd before kmDo, the reverse of the field order. Callers must match the parameter
	 * order.
	 */
	public DNawierz(Integer idNawierz, String rodzNawK, String typNawK, String matNawK, Long idOdcinka, Integer kmOd, Integer kmDo) {
		this.idNawierz = idNawierz;
		this.rodzNawK = rodzNawK;
		this.typNawK = typNawK;
		this.matNawK = matNawK;
		this.idOdcinka = idOdcinka;
		this.kmOd = kmOd;
		this.kmDo = kmDo;
	}

	@Override
	public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {

		IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME,
			resources.getString(R.string.road_identification_d_nawierz_title), 2180, null, null, false, false);
		// Opened on start like DDroga. DDojazdPoz, DInwent, DKierWywoz and DKonstOp leave this
		// unset.
		result.setOpenedOnStart(true);

		// The header uses the material rather than the kind or type, for example "title: asphalt".
		// A null matNawK prints as "null".
		result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_nawierz_title) + ": "
				+ matNawK);

		result.addAttribute(RODZ_NAW_K, rodzNawK,
			resources.getString(R.string.road_identification_d_nawierz_rodzaj), LayerVectorAttributeType.STRING);
		result.addAttribute(TYP_NAW_K, typNawK, resources.getString(R.string.road_identification_d_nawierz_typ),
			LayerVectorAttributeType.STRING);
		result.addAttribute(MAT_NAW_K, matNawK,
			resources.getString(R.string.road_identification_d_nawierz_material), LayerVectorAttributeType.STRING);

		return result;
	}

}
