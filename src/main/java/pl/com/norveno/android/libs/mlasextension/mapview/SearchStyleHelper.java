/*
 * Builds one SLD polygon rule for each entry of ResultTableFragment.ROW_COLORS, in the same order.
 * Each rule copies a template symbolizer and overrides its fill and stroke color.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ResultTableFragment;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.Stroke;

public class SearchStyleHelper {

    private static final String SELECTION_COLOR = "#FFB020";
    private static final int SELECTION_FILL_OPACITY = 64;
    private static final float SELECTION_LINE_WIDTH = 2;

    public static List<Rule> generateSelectionRules() {
        int[] rowColors = ResultTableFragment.ROW_COLORS;
        // An empty ROW_COLORS gives an empty list.
        List<Rule> rules = new ArrayList<>(rowColors.length);

        PolygonSymbolizer ps = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
        Fill f = new Fill();
        // Every rule replaces the template's colors with its row color, so only the opacity and
        // line width of the template reach the result.
        f.setFillColor(SELECTION_COLOR);
        f.setFillOpacity(SELECTION_FILL_OPACITY);
        ps.setFill(f);
        Stroke s = new Stroke();
        s.setStrokeWidth(SELECTION_LINE_WIDTH);
        s.setStrokeColor(SELECTION_COLOR);
        ps.setStroke(s);

        for (int color : rowColors) {
            Rule rule = new Rule();
            PolygonSymbolizer colorSymbolizer = new PolygonSymbolizer(ps);
            // This overload takes the int row color, while the template was set with a hex string.
            colorSymbolizer.getStroke().setStrokeColor(color);
            colorSymbolizer.getFill().setFillColor(color);
            rule.addPolygonSymbolizer(colorSymbolizer);
            rules.add(rule);
        }

        return rules;
    }
}
