/*
 * Edits one line-style rule made of one or two LineSymbolizers: a main line and an optional solid
 * underlay that supplies a second colour. The rule arrives from intent extras or saved state as
 * [line] or [underlay, line]; a one-element list gets a freshly built underlay. The width seek
 * bar, the two colour pickers and the style dropdown change the symbolizers in place and redraw
 * StyleLinePreview. Save returns the symbolizers in the same underlay-first order, together with
 * the rule position. secondColorDefined, which the chosen style sets, decides whether the underlay
 * is included.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesLinesListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.StyleLinePreview;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.Stroke;

import yuku.ambilwarna.AmbilWarnaDialog;

public class LayerStyleSingleLineLayout extends Activity implements View.OnClickListener, TextWatcher {

    private static final int DEFAULT_UNDERLAY_COLOR = Color.BLACK;
    /**
     * Offset added to seek bar progress to get the width in pixels; at 0, progress 5 means a 5 px
     * line.
     */
    private static final int MIN_LINE_WIDTH = 0;
    /**
     * A dash of 1 with a gap of 0, so DashPathEffect draws an unbroken line.
     */
    private static final float[] STYLER_SOLID_LINE = new float[] {1f, 0f};
    /**
     * Dashes of 30 px followed by gaps of 30 px.
     */
    private static final float[] STYLER_DASHED_LINE = new float[] {30f, 30f};

    private static final LineStyle DEFAULT_LINE_STYLE = LineStyle.SOLID;
    public static String EDITED_RULE = "edited_rule";
    public static String EDITED_RULE_POSITION = "edited_rule_position";
    /**
     * True when the underlay belongs to the rule. It decides whether getCurrentSymbolizers
     * includes the underlay and whether the preview starts as dashed-with-colour.
     */
    boolean secondColorDefined;
    Bundle extras;
    /**
     * Stays -1 when no position was supplied; it is passed back unchanged on save.
     */
    int rulePosition = -1;
    List<LineSymbolizer> lineSymbolizers = null;
    private RelativeLayout mLineColor, mSecondLineColor;
    private SeekBar mLineWidth;
    private TextView lineWidthInPx;
    private View mLineColorView, mSecondLineColorView;
    private LineStyle mSelectedLineStyle = DEFAULT_LINE_STYLE;
    private InstantAutoComplete lineStyleTextView;
    private ArrayAdapter<String> mLineStyleAdapter;
    private String styleSolidText;
    private String styleDashedText;
    private String styleDashedWithColorText;
    private LineSymbolizer lineSymbolizer;

    private StyleLinePreview linePreview;
    private LineSymbolizer underlaySymbolizer;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current rule is stored in the same underlay-first order that Save returns.
        outState.putParcelableArrayList(EDITED_RULE, getCurrentSymbolizers());
        outState.putInt(EDITED_RULE_POSITION, rulePosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layer_style_line_single);
        findViewById(R.id.bCancel).setOnClickListener(this);
        findViewById(R.id.bSave).setOnClickListener(this);
        linePreview = findViewById(R.id.style_line_preview);

        if (savedInstanceState != null) {
            lineSymbolizers = savedInstanceState.getParcelableArrayList(EDITED_RULE);
            rulePosition = savedInstanceState.getInt(EDITED_RULE_POSITION, -1);
        } else {
            extras = getIntent().getExtras();
            lineSymbolizers = getIntent().getExtras().getParcelableArrayList(EDITED_RULE);
            rulePosition = getIntent().getIntExtra(EDITED_RULE_POSITION, -1);
        }

        // Only rules with one or two symbolizers can be edited here; an empty list or a list of
        // three or more throws.
        if (lineSymbolizers.isEmpty() || lineSymbolizers.size() > 2) {
            throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
        } else if (lineSymbolizers.size() == 1) {
            this.lineSymbolizer = lineSymbolizers.get(0);
            // The new underlay copies the main line's name and scale range, so it applies at the
            // same scales.
            this.underlaySymbolizer = new LineSymbolizer(lineSymbolizer.getSldName(), lineSymbolizer.getMinScale(),
                    lineSymbolizer.getMaxScale());
            this.secondColorDefined = false;
        } else {
            this.underlaySymbolizer = lineSymbolizers.get(0);
            this.lineSymbolizer = lineSymbolizers.get(1);
            this.secondColorDefined = true;
        }
        // Gives the underlay a new solid stroke at the main line's width. Only its colour is kept
        // from before: the underlay's existing stroke colour, or black when it has no stroke.
        makeUnderlayDefault(underlaySymbolizer, lineSymbolizer);

        mSecondLineColorView = findViewById(R.id.style_line_second_color_view);

        mLineColorView = findViewById(R.id.style_line_color_view);
        linePreview = findViewById(R.id.style_line_preview);
        linePreview.setLineSymbolizer(lineSymbolizer);
        linePreview.setUnderlaySymbolizer(underlaySymbolizer);
        linePreview.setDrawingCacheEnabled(true);
        mLineColor = findViewById(R.id.style_line_color);
        mLineColor.setOnClickListener(this);

        styleSolidText = this.getResources().getString(R.string.style_line_solid);
        styleDashedText = this.getResources().getString(R.string.style_line_dashed);
        styleDashedWithColorText = this.getResources().getString(R.string.style_line_dashed_with_color);

        lineStyleTextView = findViewById(R.id.style_line_style);
        mLineStyleAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, new ArrayList<String>());
        mLineStyleAdapter.add(styleSolidText);
        mLineStyleAdapter.add(styleDashedText);
        mLineStyleAdapter.add(styleDashedWithColorText);
        lineStyleTextView.setAdapter(mLineStyleAdapter);
        lineStyleTextView.addTextChangedListener(this);

        mLineWidth = findViewById(R.id.style_line_width_bar);
        lineWidthInPx = findViewById(R.id.style_line_width_in_px);
        mLineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar's progress becomes the width in pixels, shown in the label and written
                // to both symbolizers.
                progress = MIN_LINE_WIDTH + progress;
                lineWidthInPx.setText(String.valueOf(progress)
                        + LayerStyleSingleLineLayout.this.getResources().getString(R.string.layer_label_size_px));
                // Both the paints used for drawing and the symbolizers' own stroke widths are set,
                // and the underlay always matches the main line's width.
                lineSymbolizer.getLineStrokePaint().setStrokeWidth(progress);
                underlaySymbolizer.getLineStrokePaint().setStrokeWidth(progress);
                lineSymbolizer.setStrokeWidth(progress);
                underlaySymbolizer.setStrokeWidth(progress);
                linePreview.invalidate();
            }
        });
        mSecondLineColor = (RelativeLayout) findViewById(R.id.style_line_second_color);
        mSecondLineColor.setOnClickListener(this);

        // Syncs the controls to the loaded symbolizers. The style is derived from the stroke:
        // solid gives SOLID; otherwise secondColorDefined picks DASHED_WITH_COLOR or DASHED.
        updatePreview(this.secondColorDefined);
        // Setting the text fires afterTextChanged, which reapplies the style and sets
        // secondColorDefined from the matching label.
        setInitialLineStyleValue();
    }

    private void updatePreview(boolean showSecondColor) {
        // When the value changes, setProgress triggers onProgressChanged, which writes the same
        // width back to both symbolizers.
        mLineWidth.setProgress(MIN_LINE_WIDTH + (int) lineSymbolizer.getLineStrokePaint().getStrokeWidth());
        lineWidthInPx.setText(String.valueOf((int) lineSymbolizer.getLineStrokePaint().getStrokeWidth())
                + this.getResources().getString(R.string.layer_label_size_px));

        mLineColorView.setBackgroundColor(lineSymbolizer.getLineStrokePaint().getColor());
        mSecondLineColorView.setBackgroundColor(underlaySymbolizer.getLineStrokePaint().getColor());

        if (lineSymbolizer.getStroke().isSolidLine()) {
            mSelectedLineStyle = LineStyle.SOLID;
        } else {
            if (showSecondColor) {
                mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
            } else {
                mSelectedLineStyle = LineStyle.DASHED;
            }
        }
        setLineStyle();
    }

    private void setLineStyle() {
        // Only the main line gets a dash pattern. The underlay keeps the solid stroke set in
        // makeUnderlayDefault.
        if (LineStyle.SOLID.equals(mSelectedLineStyle)) {
            makeLineSolid(lineSymbolizer);
        } else {
            makeLineDashed(lineSymbolizer);
        }
        linePreview.animatedSetLineStyle(mSelectedLineStyle);
        // The second-colour picker is visible only for DASHED_WITH_COLOR, the only style that
        // keeps the underlay on save.
        if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
            mSecondLineColor.setVisibility(View.VISIBLE);
        } else {
            mSecondLineColor.setVisibility(View.GONE);
        }
    }

    private void makeLineSolid(LineSymbolizer lineSymbolizer) {
        lineSymbolizer.setStrokeDashArray(STYLER_SOLID_LINE);
        // A phase of 0 starts the pattern at the beginning of the path.
        lineSymbolizer.getLineStrokePaint().setPathEffect(new DashPathEffect(STYLER_SOLID_LINE, 0));
    }

    private void makeLineDashed(LineSymbolizer lineSymbolizer) {
        lineSymbolizer.setStrokeDashArray(STYLER_DASHED_LINE);
        lineSymbolizer.getLineStrokePaint().setPathEffect(new DashPathEffect(STYLER_DASHED_LINE, 0));
    }

    private void setInitialLineStyleValue() {
        if (LineStyle.SOLID.equals(mSelectedLineStyle)) {
            lineStyleTextView.setText(styleSolidText);
        } else if (LineStyle.DASHED.equals(mSelectedLineStyle)) {
            lineStyleTextView.setText(styleDashedText);
        } else {
            lineStyleTextView.setText(styleDashedWithColorText);
        }
    }

    private void makeUnderlayDefault(LineSymbolizer underlaySymbolizer, LineSymbolizer lineSymbolizer) {
        // Keeps an existing underlay colour, so a loaded two-symbolizer rule keeps its second
        // colour.
        int color =
                underlaySymbolizer.getStroke() != null ? underlaySymbolizer.getStroke().getStrokeColor() : DEFAULT_UNDERLAY_COLOR;

        Stroke stroke = new Stroke();
        stroke.setStrokeWidth(lineSymbolizer.getLineStrokePaint().getStrokeWidth());

        stroke.setStrokeColor(color);
        underlaySymbolizer.setStroke(stroke);
        makeLineSolid(underlaySymbolizer);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.style_line_color) {
            // The dialog opens with the line's current paint colour. OK writes the chosen colour
            // to the main symbolizer and redraws; cancel changes nothing.
            AmbilWarnaDialog dialog =
                    new AmbilWarnaDialog(this, lineSymbolizer.getLineStrokePaint().getColor(), false,
                            new AmbilWarnaDialog.OnAmbilWarnaListener() {

                                @Override
                                public void onOk(AmbilWarnaDialog dialog, int color) {
                                    mLineColorView.setBackgroundColor(color);
                                    lineSymbolizer.setStrokeColor(color);
                                    linePreview.invalidate();
                                }

                                @Override
                                public void onCancel(AmbilWarnaDialog dialog) {
                                }
                            });
            dialog.show();
        } else if (v.getId() == R.id.style_line_second_color) {
            // Works the same way for the underlay colour, which matters only when the style is
            // dashed-with-colour.
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, underlaySymbolizer.getLineStrokePaint().getColor(),
                    false, new AmbilWarnaDialog.OnAmbilWarnaListener() {

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    mSecondLineColorView.setBackgroundColor(color);
                    underlaySymbolizer.setStrokeColor(color);
                    linePreview.invalidate();
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }
            });
            dialog.show();
        } else if (v.getId() == R.id.bCancel) {
            finish();
        } else if (v.getId() == R.id.bSave) {

            Intent intent = new Intent(LayerStyleSingleLineLayout.this, LayerStyleActivity.class);
            // The result uses RulesLinesListAdapter's keys, holding the current symbolizers and
            // the unchanged rule position.
            intent.putParcelableArrayListExtra(RulesLinesListAdapter.EDITED_RULE, getCurrentSymbolizers());
            intent.putExtra(RulesLinesListAdapter.EDITED_RULE_POSITION, rulePosition);
            setResult(Activity.RESULT_OK, intent);
            this.finish();

        }
    }

    /**
     * Underlay first, then the line, which is the order onCreate reads for two symbolizers, so a
     * saved two-element rule reloads with the same roles.
     */
    private ArrayList<LineSymbolizer> getCurrentSymbolizers() {
        ArrayList<LineSymbolizer> symbolizers = new ArrayList<>();
        if (secondColorDefined) {
            symbolizers.add(underlaySymbolizer);
        }
        symbolizers.add(lineSymbolizer);
        return symbolizers;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Acts only when the hash code of the dropdown's current text equals that of the edited
        // text.
        if (lineStyleTextView.getText().hashCode() == s.hashCode()) {
            String lineStyle = s.toString();
            if (lineStyle.equals(styleSolidText)) {
                mSelectedLineStyle = LineStyle.SOLID;
                // Choosing solid or plain dashed drops the underlay from the saved result; only
                // dashed-with-colour keeps it.
                this.secondColorDefined = false;
            } else if (lineStyle.equals(styleDashedText)) {
                mSelectedLineStyle = LineStyle.DASHED;
                this.secondColorDefined = false;
            } else if (lineStyle.equals(styleDashedWithColorText)) {
                mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
                this.secondColorDefined = true;
            }
            // Text that matches none of the three labels leaves the previous style and flag
            // unchanged; the current style is still reapplied.
            setLineStyle();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
