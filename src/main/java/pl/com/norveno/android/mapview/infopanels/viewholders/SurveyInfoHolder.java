/*
 * Shows a survey's vertex, length and area values in an info-panel list item. Views are looked up
 * by id once in the constructor, and bind fills them only after the base binding has run.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;
import pl.com.norveno.android.mapview.infopanels.models.SurveyInfoModel;

public class SurveyInfoHolder extends InfoViewHolder {

    private TextView vertex;
    private TextView length;
    private TextView area;

    public SurveyInfoHolder(View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        vertex = itemView.findViewById(R.id.list_item_info_survey_vertex);
        length = itemView.findViewById(R.id.list_item_info_survey_length);
        area = itemView.findViewById(R.id.list_item_info_survey_area);
    }

    @Override
    public void bind(InfoModel infoModel) {
        super.bind(infoModel);
        // Only an expanded holder casts to SurveyInfoModel, so a collapsed holder accepts any
        // InfoModel, and this method leaves these three views untouched.
        if(isExpanded) {
            SurveyInfoModel surveyInfoModel = (SurveyInfoModel)infoModel;
            setValueWithVisibility(vertex, surveyInfoModel.getVertex());
            setValueWithVisibility(length, surveyInfoModel.getLength());
            setValueWithVisibility(area, surveyInfoModel.getArea());
        }
    }
}
