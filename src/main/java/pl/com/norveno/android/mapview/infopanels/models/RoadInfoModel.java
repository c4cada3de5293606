/*
 * Holds nine strings describing a road for a road info panel, tagged with TYPE_ROAD_INFO. Values
 * are stored as given by plain setters, with no parsing or checks. Equality comes from InfoModel,
 * so two RoadInfoModels compare equal even when every road field differs.
 */
package pl.com.norveno.android.mapview.infopanels.models;

public class RoadInfoModel extends InfoModel {

    /**
     * Type code handed to InfoModel; together with the class it is the only thing equals and
     * hashCode look at.
     */
    public static final int TYPE_ROAD_INFO = 10008;

    private String wlasnosc;
    private String szerokosc;
    private String nrDrogi;
    private String rodzaj;
    private String stan;
    private String material;
    private String ograniczenie;
    private String obiektInfra;
    private String urzadzBezp;

    /**
     * Leaves both titles and all nine road fields null.
     */
    public RoadInfoModel() {
        super(TYPE_ROAD_INFO);
    }

    /**
     * title is used while expanded and titleClosed while collapsed; the road fields still start
     * null and must be filled through the setters.
     */
    public RoadInfoModel(String title, String titleClosed) {
        super(TYPE_ROAD_INFO, title, titleClosed);
    }

    public String getWlasnosc() {
        return wlasnosc;
    }

    public void setWlasnosc(String wlasnosc) {
        this.wlasnosc = wlasnosc;
    }

    public String getSzerokosc() {
        return szerokosc;
    }

    public void setSzerokosc(String szerokosc) {
        this.szerokosc = szerokosc;
    }

    public String getNrDrogi() {
        return nrDrogi;
    }

    public void setNrDrogi(String nrDrogi) {
        this.nrDrogi = nrDrogi;
    }

    public String getRodzaj() {
        return rodzaj;
    }

    public void setRodzaj(String rodzaj) {
        this.rodzaj = rodzaj;
    }

    public String getStan() {
        return stan;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getOgraniczenie() {
        return ograniczenie;
    }

    public void setOgraniczenie(String ograniczenie) {
        this.ograniczenie = ograniczenie;
    }

    public String getObiektInfra() {
        return obiektInfra;
    }

    public void setObiektInfra(String obiektInfra) {
        this.obiektInfra = obiektInfra;
    }

    public String getUrzadzBezp() {
        return urzadzBezp;
    }

    public void setUrzadzBezp(String urzadzBezp) {
        this.urzadzBezp = urzadzBezp;
    }

}
