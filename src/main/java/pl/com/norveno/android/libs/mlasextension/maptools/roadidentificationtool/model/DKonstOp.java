/*
 * Holds one d_konst_op row and turns it into an IdentifiedGeometryObject with no geometry. It is
 * listed under the group title, but its expanded header uses a separate single-item title string
 * followed by typKonK. typKonK is always shown as an attribute, and typKonIn only when it is
 * non-null. nrInw, the ids and the km range are stored but not displayed.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DKonstOp implements RoadIdentifiableModel {

	public static final String TABLE_NAME = "d_konst_op";
	public static final String KM_DO = "km_do";
	public static final String KM_OD = "km_od";
	public static final String ID_ODCINKA = "id_odcinka";
	public static final String NR_INW = "nr_inw";
	public static final String TYP_KON_IN = "typ_kon_in";
	public static final String TYP_KON_K = "typ_kon_k";
	public static final String ID_KON_OP = "id_kon_op";

	public final Integer idKonOp;
	public final String typKonK;
	public final String typKonIn;
	public final String nrInw;
	public final Long idOdcinka;
	public final Integer kmOd;
	public final Integer kmDo;

	/**
	 * Unlike the sibling models, the fields here are declared kmOd then kmDo, matching the
	 * parameter order.
	 */
	public DKonstOp(Integer idKonOp, String typKonK, String typKonIn, String nrInw, Long idOdcinka, Integer kmOd, Integer kmDo) {
		this.idKonOp = idKonOp;
		this.typKonK = typKonK;
		this.typKonIn = typKonIn;
		this.nrInw = nrInw;
		this.idOdcinka = idOdcinka;
		this.kmOd = kmOd;
		this.kmDo = kmDo;
	}

	@Override
	public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {

		IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME,
			resources.getString(R.string.road_identification_d_konst_op_title), 2180, null, null, false, false);

		// The header uses the title_single resource, not the title passed to the constructor. For
		// a typKonK of "X" it reads "single title: X".
		result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_konst_op_title_single) + ": "
				+ typKonK);

		result.addAttribute(TYP_KON_K, typKonK,
			resources.getString(R.string.road_identification_d_konst_op_typ_konstrukcji), LayerVectorAttributeType.STRING);
		// Only null is skipped here. An empty typKonIn still adds a row with an empty value,
		// whereas DDroga skips empty strings too.
		if (typKonIn != null)
			result.addAttribute(TYP_KON_IN, typKonIn,
				resources.getString(R.string.road_identification_d_konst_op_inne_konstrukcje), LayerVectorAttributeType.STRING);

		return result;
	}

}
