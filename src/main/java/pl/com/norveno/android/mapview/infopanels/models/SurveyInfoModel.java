/*
 * Model for the survey info panel, holding the vertex, length and area texts. Only its type
 * constant goes to InfoModel, with no titles.
 */
package pl.com.norveno.android.mapview.infopanels.models;

public class SurveyInfoModel extends InfoModel {

    public static final int TYPE_SURVEY = 10006;

    /**
     * Plain display strings, null until set; nothing here parses or checks them.
     */
    private String vertex;
    private String length;
    private String area;

    public SurveyInfoModel() {
        super(TYPE_SURVEY);
    }

    public String getVertex() {
        return vertex;
    }

    public void setVertex(String vertex) {
        this.vertex = vertex;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
