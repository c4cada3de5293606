/*
 * Holds one d_kier_wywoz row and turns it into an IdentifiedGeometryObject with no geometry and
 * two yes/no attributes. Unlike the other road models, it sets no expanded header. masaWyw, the
 * ids and the km range are stored but not displayed.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DKierWywoz implements RoadIdentifiableModel {

	public static final String TABLE_NAME = "d_kier_wywoz";
	public static final String KM_DO = "km_do";
	public static final String KM_OD = "km_od";
	public static final String ID_ODCINKA = "id_odcinka";
	public static final String DWU_KIER = "dwu_kier";
	public static final String ZGOD_KIER = "zgod_kier";
	public static final String MASA_WYW = "masa_wyw";
	public static final String ID_KIER_WYW = "id_kier_wyw";

	public final Integer idKierWyw;
	public final String dwuKier;
	public final String zgodKier;
	public final Integer masaWyw;
	public final Long idOdcinka;
	public final Integer kmDo;
	public final Integer kmOd;

	/**
	 * Parameter order puts kmOd before kmDo, the reverse of the field declarations.
	 */
	public DKierWywoz(Integer idKierWyw, String dwuKier, String zgodKier, Integer masaWyw, Long idOdcinka, Integer kmOd,
			Integer kmDo) {
		this.idKierWyw = idKierWyw;
		this.dwuKier = dwuKier;
		this.zgodKier = zgodKier;
		this.masaWyw = masaWyw;
		this.idOdcinka = idOdcinka;
		this.kmOd = kmOd;
		this.kmDo = kmDo;
	}

	@Override
	public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {

		IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME,
			resources.getString(R.string.road_identification_d_kier_wywoz_title), 2180, null, null, false, false);


		// Only the exact string "T" maps to "Tak". Null, "t" or any other value shows as "Nie".
		// Calling equals on the literal keeps a null dwuKier from throwing.
		result.addAttribute(DWU_KIER, "T".equals(dwuKier) ? "Tak" : "Nie",
			resources.getString(R.string.road_identification_d_kier_wywoz_dwukierunkowy), LayerVectorAttributeType.STRING);
		// zgodKier uses the same mapping: "T" gives "Tak", while "N" or null gives "Nie".
		result.addAttribute(ZGOD_KIER, "T".equals(zgodKier) ? "Tak" : "Nie",
			resources.getString(R.string.road_identification_d_kier_wywoz_zgodnosc_kier), LayerVectorAttributeType.STRING);

		return result;
	}


}
