/*
 * Holds one d_droga road record with its geometry and builds the IdentifiedGeometryObject shown
 * for it, opened on start and typed as MULTILINESTRING. Ownership, kind and number are always
 * added. Name and class are added only when non-empty. Summed kilometrage and length are added
 * only when setSection or setDlugosc received non-null values. Those setters must therefore run
 * before toIdentifiedGeometryObject for the extra rows to appear.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DDroga implements RoadIdentifiableModel {

	public static final String TABLE_NAME = "d_droga";
	public static final String KLASA_DR_K = "klasa_dr_k";
	public static final String NAZWA_DR = "nazwa_dr";
	public static final String NR_NADL = "nr_nadl";
	public static final String PROJEKT = "projekt";
	public static final String NR_DROGI = "nr_drogi";
	public static final String WLASN_K = "wlasn_k";
	public static final String RODZ_DR_K = "rodz_dr_k";
	public static final String DLUGOSC = "dlugosc";

	public final String nrDrogi;
	public final String wlasnK;
	public final String rodzDrK;
	public final String klasaDrK;
	public final String nazwaDr;
	public final String projekt;
	public final Integer nrNadl;
	public final Geometry geometry;
	/**
	 * Not final and set later through setDlugosc. Null means no length row is added.
	 */
	public Integer dlugosc;
	/**
	 * Optional section. When it is set, its summed kilometrage becomes an extra row.
	 */
	private DOdcinek section;

	public DDroga(String nrDrogi, String wlasnK, String rodzDrK, String klasaDrK, String nazwaDr, String projekt, Integer nrNadl,
			Geometry geometry) {
		this.nrDrogi = nrDrogi;
		this.wlasnK = wlasnK;
		this.rodzDrK = rodzDrK;
		this.klasaDrK = klasaDrK;
		this.nazwaDr = nazwaDr;
		this.projekt = projekt;
		this.nrNadl = nrNadl;
		this.geometry = geometry;
	}

	@Override
	public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {

		// Unlike the other road models, this passes the real geometry and a MULTILINESTRING type.
		IdentifiedGeometryObject result = new IdentifiedGeometryObject(geometry, -1L, TABLE_NAME,
				resources.getString(R.string.road_identification_d_droga_title), 2180, null, LayerVectorAttributeType.MULTILINESTRING,
				false, false);
		result.setOpenedOnStart(true);

		result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_droga_title) + ": " + nrDrogi );

		result.addAttribute(WLASN_K, wlasnK, resources.getString(R.string.road_identification_d_droga_wlasnosc),
				LayerVectorAttributeType.STRING);
		result.addAttribute(RODZ_DR_K, rodzDrK, resources.getString(R.string.road_identification_d_droga_rodzaj),
				LayerVectorAttributeType.STRING);
		result.addAttribute(NR_DROGI, nrDrogi, resources.getString(R.string.road_identification_d_droga_numer),
				LayerVectorAttributeType.STRING);
		// Both null and empty names are skipped, so no blank row appears. Class uses the same test
		// below.
		if (nazwaDr != null && nazwaDr.length() > 0)
			result.addAttribute(NAZWA_DR, nazwaDr, resources.getString(R.string.road_identification_d_droga_nazwa),
					LayerVectorAttributeType.STRING);
		if (klasaDrK != null && !klasaDrK.isEmpty())
			result.addAttribute(KLASA_DR_K, klasaDrK, resources.getString(R.string.road_identification_d_droga_klasa),
					LayerVectorAttributeType.STRING);
		// The value is getKilometrazSumaryczny() with "m" appended, so 1250 becomes "1250m". The
		// key km_global has no column constant.
		if (section != null) result.addAttribute("km_global",section.getKilometrazSumaryczny()+"m", resources.getString(R.string.road_identification_d_droga_kilometraz),
				LayerVectorAttributeType.STRING);
		// A length of 830 is shown as "830m".
		if (dlugosc != null) result.addAttribute(DLUGOSC,dlugosc+"m", resources.getString(R.string.road_identification_d_droga_dlugosc),
				LayerVectorAttributeType.STRING);

		return result;
	}

	public void setDlugosc(Integer dlugosc) {
		this.dlugosc = dlugosc;
	}

	public void setSection(DOdcinek section) {
		this.section = section;
	}
}
