/*
 * Builds an Android editor view for the SLD style of a polygon layer, with tabs for polygon style,
 * label and visible scale range. The constructor reads the first rule's polygon and text
 * symbolizers. If that rule has a filter, it shows a list of rules for unique values or
 * classification; if not, it wires separate stroke, fill and label controls for one simple rule.
 * Text-watcher, click and seek-bar callbacks write each change straight into the shared symbolizer
 * objects and redraw the previews. prepareStyledRule copies the scale range and label into the
 * rules and returns them, so it must come after construction and any edits.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesPolygonsListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.FillStyle;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserScroll;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserView;
import pl.com.norveno.android.libs.mlas.style.views.PolygonFillMarkPreview;
import pl.com.norveno.android.libs.mlas.style.views.StyleLabelPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePolygonPreview;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.ShapeSymbols;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.filter.FilterExpression;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The class implements four listener interfaces itself, so one instance receives every dropdown
 * text change, click, seek-bar move and pattern choice. Each callback tells its source apart by
 * comparing view ids or field text.
 */
public class LayerStylePolygonLayout extends StylerView implements OptionChooserScroll.OnOptionChangedListener,View.OnClickListener, TextWatcher, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = LayerStylePolygonLayout.class.getSimpleName();
    /**
     * Offset of the stroke width seek bar: progress 0 means width 1, so a stored width of 3 shows
     * as progress 2.
     */
    private static final int MIN_STROKE_WIDTH = 1;
    private static final int DEFAULT_STROKE_WIDTH = 3;
    private static final int DEFAULT_PATTERN_SIZE = 30;
    private static final int DEFAULT_STROKE_COLOR = Color.BLACK;
    private static final int DEFAULT_FILL_COLOR = Color.BLUE;
    /**
     * Offset of the font-size seek bar: progress is the font size minus 24, and the shown pixel
     * value is the font size divided by 3. A size of 36 gives progress 12 and shows 12 px.
     */
    private static final int MIN_FONT_SIZE = 24;
    /**
     * Smallest halo radius. The halo seek bar moves in steps of 3 from here, so progress 2 means
     * radius 9.
     */
    private static final int MIN_HALO_SIZE = 3;
    /**
     * This order fixes the index shared by the pattern chooser, getSymbolIndex, onOptionChanged
     * and makeFillPattern. Reordering it changes which mark a stored index selects.
     */
    private static final ShapeSymbols[] AVAILABLE_SYMBOLS = {
            ShapeSymbols.BACKSLASH, ShapeSymbols.CARROW, ShapeSymbols.DOT,
            ShapeSymbols.HORLINE, ShapeSymbols.OARROW, ShapeSymbols.PLUS,
            ShapeSymbols.SLASH, ShapeSymbols.TIMES,
            ShapeSymbols.VERTLINE};

    // symbolizers
    private PolygonSymbolizer polygonSymbolizer, underlineSymbolizer;
    /**
     * Shared by every rule in list mode. It stays null until the first rule brings one or the user
     * picks a label column in afterTextChanged.
     */
    private TextSymbolizer textSymbolizer;

    /**
     * These selections mirror the dropdown texts. updateTextFields maps them back to text, and
     * prepareStyledRule reads them to decide which symbolizers and parts to keep.
     */
    private LineStyle mSelectedLineStyle = LineStyle.SOLID;
    private FillStyle mSelectedFillStyle = FillStyle.NONE;
    TabHost mTabHost;
    /**
     * Tappable colour rows and their swatches: the rows open pickers in onClick, and the swatches
     * show the chosen colour.
     */
    private RelativeLayout strokeColor, secondStrokeColor, fillColor;
    private View strokeColorView, secondStrokeColorView, fillColorView;

    private View lineWidth;
    private SeekBar mLineWidth;
    private TextView lineWidthInPx;
    private View fillAlpha;
    private TextView fillOpacityInProcent;
    /**
     * Inverted opacity bar: progress 0 means fully opaque.
     */
    private SeekBar fillInvAlphaView;
    private View fillStyleChooser;
    private StylePolygonPreview polygonPreview;
    private InstantAutoComplete mLineStyle;
    private ArrayAdapter<String> mLineStyleAdapter;
    private String lineStyleNoneText;
    private String lineStyleSolidText;
    private String lineStyleDashedText;
    private String lineStyleDashedWithColorText;

    private InstantAutoComplete mFillStyle;
    private ArrayAdapter<String> mFillStyleAdapter;
    private String mFillStyleNone;
    private String mFillStyleSolid;
    private String mFillStylePattern;
    private OptionChooserScroll fillPatternMark;
    private ClearableInstantAutoComplete visibilityUnder;
    private ArrayAdapter<String> mVisibilityStyleAdapterUnder;

    LinearLayout view;

    /**
     * Dash intervals for DashPathEffect. On 1 and off 0 draws a continuous line; 30 on and 30 off
     * draws even dashes.
     */
    private static final float[] STYLER_SOLID_LINE = {1, 0};
    private static final float[] STYLER_DASHED_LINE = {30, 30};
    /**
     * Values for styleType, chosen by the two prepareView overloads.
     */
    private static final int SIMPLE_STYLE = 0;
    private static final int UNIQUE_VALUES = 1;
    private static final int CLASSIFICATION = 2;
    OptionChooserView pointSymbolChooser;
    private List<PolygonFillMarkPreview> symbolOptions;

    RulesPolygonsListAdapter adapter;
    private TextView fontSizeValue;
    private TextView haloSizeValue;
    private SeekBar mFontSize;
    private RelativeLayout mLabelColor;
    private ArrayAdapter<String> mVisibilityStyleAdapterAbove;
    private ClearableInstantAutoComplete visibilityAbove;

    private InstantAutoComplete labelField;
    private View mLabelColorView, mLabelContourColorView;
    private InstantAutoComplete labelContour;
    private RelativeLayout mLabelHaloColor, mLabelHaloRadius;
    private SeekBar mHaloSize;
    Button textButtonBold, textButtonItalic;

    /**
     * Mirror the bold and italic toggle states; setInitialTextSymbolizer sets them from the
     * symbolizer.
     */
    Boolean bold = false, italic = false;

    TextView column_name;
    private LinearLayout labelSettings;
    private StyleLabelPreview labelPreview;

    /**
     * Static, so the last halo radius is kept across instances. It restores the radius when the
     * contour is switched back on.
     */
    private static int currentHaloSize = 0;
    /**
     * Stays -1 until a prepareView overload runs; prepareStyledRule returns null for any other
     * value.
     */
    int styleType = -1;
    String tabelName;
    ArrayList<String> attributes;


    /**
     * Requires a rule list whose first rule has one or two polygon symbolizers, otherwise
     * IllegalArgumentException is thrown. An empty list fails with an index error on the first
     * get(0).
     */
    public LayerStylePolygonLayout(Context context, ArrayList<Rule> mRules, ArrayList<String> attributes, String tabelName) {
        super(context);
        this.tabelName = tabelName;
        if (mRules == null)
            throw new IllegalArgumentException("Null rule passed as argument");

        // Only the first text symbolizer of the first rule is edited. It must be assigned before
        // intTextSymbolizerControls, which fills the label tab from it.
        this.textSymbolizer = mRules.get(0).getTextSymbolizers().size() > 0 ? mRules.get(0).getTextSymbolizers().get(0) : null;
        this.attributes = attributes;
        LayoutInflater.from(context).inflate(R.layout.layer_polygon, this);
        // mRules must be set before setScale, which reads the first rule's scale range.
        this.mRules = mRules;
        mTabHost = findViewById(android.R.id.tabhost);
        // setup must be called before addTab when the TabHost is found by id rather than hosted by
        // a TabActivity.
        mTabHost.setup();
        mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_style)).setIndicator(context.getString(R.string.styler_label_style)).setContent(R.id.layer_style_polygon));
        mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_label)).setIndicator(context.getString(R.string.styler_label_label)).setContent(R.id.layer_style_label));
        mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_scale)).setIndicator(context.getString(R.string.styler_label_scale)).setContent(R.id.layer_style_scale));
        LayoutInflater vi = LayoutInflater.from(context);
        view = findViewById(R.id.layer_style_polygon);

        intTextSymbolizerControls(context);
        setScale(context);

        List<PolygonSymbolizer> polygonSymbolizers = mRules.get(0).getPolygonSymbolizers();
        // Checked only after the label and scale tabs are wired, but an invalid rule still throws
        // before any polygon control is prepared.
        if (polygonSymbolizers.isEmpty() || polygonSymbolizers.size() > 2)
            throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");

        // With two symbolizers, the first is taken as the underlay and the second as the main one.
        // prepareStyledRule adds them back in the same order.
        if (polygonSymbolizers.size() == 1) {
            this.polygonSymbolizer = polygonSymbolizers.get(0);
        } else {
            underlineSymbolizer = polygonSymbolizers.get(0);
            this.polygonSymbolizer = polygonSymbolizers.get(1);
        }

        // A filter on the first rule means the layer is styled per value or per class, so a rules
        // list replaces the single-rule controls.
        if (mRules.get(0).getRuleFilterExpression() != null) {
            RelativeLayout viewData = (RelativeLayout) vi.inflate(R.layout.layer_style_list, null);
            view.addView(viewData);
            column_name = findViewById(R.id.column_name);
            // Shows the attribute name the filter tests.
            column_name.setText(FilterExpression.getFilterPropertyName(mRules.get(0).getFilter()));

            prepareView(context, this.mRules);
        } else {
            LinearLayout viewData = (LinearLayout) vi.inflate(R.layout.layer_style_polygon, null);
            view.addView(viewData);
            prepareView(context);
        }
    }


    /**
     * Replaces the fill with a plain fill in the current main colour, with opacity taken from that
     * colour's alpha channel.
     */
    private void makeFillSolid(PolygonSymbolizer polygonSymbolizer) {
        Fill fill = new Fill();
        int mainColor = polygonSymbolizer.getMainColor();
        fill.setFillColor(mainColor);
        fill.setFillOpacity(Color.alpha(mainColor));
        polygonSymbolizer.setFill(fill);
    }

    /**
     * Builds a hatched fill with the mark currently selected in the chooser. The fill alpha is
     * first reset to opaque, and the marks are stroked 3 wide in the main colour at pattern size
     * 30.
     */
    private void makeFillPattern(PolygonSymbolizer polygonSymbolizer) {
        Fill fill = new Fill();
        polygonSymbolizer.setFillColorAlpha(255);
        int mainColor = polygonSymbolizer.getMainColor();
        fill.setFillMark(AVAILABLE_SYMBOLS[fillPatternMark.getCurrentOptionIndex()].toString());
        fill.setGraphicsFillSize(DEFAULT_PATTERN_SIZE);
        fill.setFillMarkStrokeWidth(3);
        fill.setFillMarkStrokeColor(mainColor);
        polygonSymbolizer.setFill(fill);
    }

    /**
     * Sets the stored dash array and the drawing paint's path effect together, so the preview and
     * the saved stroke agree.
     */
    private void makeLineSolid(PolygonSymbolizer polygonSymbolizer) {
        polygonSymbolizer.setStrokeDashArray(STYLER_SOLID_LINE);
        polygonSymbolizer.getPolygonStrokePaint().setPathEffect(new DashPathEffect(
                STYLER_SOLID_LINE, 0));
    }

    /**
     * Same pairing as makeLineSolid, with 30-unit dashes and 30-unit gaps.
     */
    private void makeLineDashed(PolygonSymbolizer polygonSymbolizer) {
        polygonSymbolizer.setStrokeDashArray(STYLER_DASHED_LINE);
        polygonSymbolizer.getPolygonStrokePaint().setPathEffect(new DashPathEffect(
                STYLER_DASHED_LINE, 0));
    }

    /**
     * Gives the underlay a fresh stroke as wide as the main stroke. It keeps the underlay's own
     * stroke colour when there is one and uses black otherwise; the underlay's fill is not
     * touched.
     */
    private void makeUnderlayDefault(PolygonSymbolizer underlineSymbolizer,PolygonSymbolizer polygonSymbolizer) {
        Stroke stroke = new Stroke();
        int color = DEFAULT_STROKE_COLOR;
        if (!underlineSymbolizer.hasNoStroke())
            color = underlineSymbolizer.getPolygonStrokePaint().getColor();
        stroke.setStrokeWidth(polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth());
        stroke.setStrokeColor(color);
        underlineSymbolizer.setStroke(stroke);
    }

    /**
     * Adds a blue fill and a black stroke of width 3 only where they are missing, so the editors
     * always have values to show, even when the chosen style is none.
     */
    private void createDefaultFillAndStroke(PolygonSymbolizer polygonSymbolizer) {
        if (polygonSymbolizer.hasNoFill()) {
            Log.d(TAG, "Creating default fill");
            Fill fill = new Fill();
            fill.setFillColor(DEFAULT_FILL_COLOR);
            polygonSymbolizer.setFill(fill);
        }
        if (polygonSymbolizer.hasNoStroke()) {
            Log.d(TAG, "Creating default stroke");
            Stroke stroke = new Stroke();
            stroke.setStrokeColor(DEFAULT_STROKE_COLOR);
            stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
            polygonSymbolizer.setStroke(stroke);
        }
    }
    /**
     * List mode. styleType follows the filter kind, and the adapter is told whether it shows
     * unique values. The context must be an Activity, or the cast used to set the title fails.
     */
    private void prepareView(Context context, ArrayList<Rule> mRules) {
        if(FilterExpression.isNotEqualToFilter(mRules.get(0).getFilter())){
            styleType = UNIQUE_VALUES;
            ((Activity) context).setTitle(getResources().getString(R.string.style_unique_values));
        }else{
            styleType = CLASSIFICATION;
            ((Activity) context).setTitle(getResources().getString(R.string.style_classification));
        }
        ListView listview = findViewById(android.R.id.list);
        // The list sits inside a scrolling parent. Blocking interception from finger down to
        // finger up lets the list scroll by itself.
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });

        // The adapter receives mRules; updateAdapter later edits rules through adapter.getItem.
        adapter = new RulesPolygonsListAdapter(context,mRules,styleType ==UNIQUE_VALUES);
        listview.setAdapter(adapter);
    }

    /**
     * Simple mode. The fill and line selections are derived from the existing symbolizer before
     * defaults are added, so a missing fill or stroke still shows as none.
     */
    private void prepareView(Context context) {
        styleType = SIMPLE_STYLE;
        ((Activity) context).setTitle(getResources().getString(R.string.style_simple));

        if (polygonSymbolizer.hasNoFill()) {
            mSelectedFillStyle = FillStyle.NONE;
        } else {
            if (polygonSymbolizer.hasPatternFill()) {
                mSelectedFillStyle = FillStyle.PATTERN;
            } else {
                mSelectedFillStyle = FillStyle.SOLID;
            }
        }
        if (polygonSymbolizer.hasNoStroke()) {
            mSelectedLineStyle = LineStyle.NONE;
        } else {
            if (polygonSymbolizer.hasSolidStroke()) {
                mSelectedLineStyle = LineStyle.SOLID;
            } else {
                // A non-solid stroke counts as two-colour when the rule came with an underlay. In
                // both cases the dash pattern is rewritten to the standard 30/30.
                if(underlineSymbolizer==null){
                    mSelectedLineStyle = LineStyle.DASHED;
                    makeLineDashed(polygonSymbolizer);
                }else {
                    mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
                    makeLineDashed(polygonSymbolizer);
                }
            }
        }

        // A new underlay copies the main symbolizer's name and scale range, so the two-colour
        // option can still be chosen. It reaches the rule only if that option is selected when
        // saving.
        if (underlineSymbolizer == null) {
            underlineSymbolizer = new PolygonSymbolizer(polygonSymbolizer.getSldName(), polygonSymbolizer.getMinScale(), polygonSymbolizer.getMaxScale());
        }
        createDefaultFillAndStroke(polygonSymbolizer);
        makeUnderlayDefault(underlineSymbolizer,polygonSymbolizer);

        polygonPreview = findViewById(R.id.style_polygon_preview);
        polygonPreview.setPolygonSymbolizer(polygonSymbolizer);
        polygonPreview.setUnderlineSymbolizer(underlineSymbolizer);

        pointSymbolChooser = findViewById(R.id.fill_symbol_chooser);
        pointSymbolChooser.setSymbolOptions(getSymbolOptions());
        pointSymbolChooser.setOnSymbolChangedListener(this);
        // Kept for makeFillPattern and updatePreview, which read and set the selected mark index.
        fillPatternMark = pointSymbolChooser.findViewById(R.id.symbol_scroll);

        fillStyleChooser = findViewById(R.id.style_fill_chooser);

        fillColor = (RelativeLayout) findViewById(R.id.style_fill_color);
        fillColor.setOnClickListener(this);
        fillColorView = findViewById(R.id.style_fill_color_view);
        strokeColor = findViewById(R.id.style_line_color);
        strokeColor.setOnClickListener(this);
        strokeColorView = findViewById(R.id.style_line_color_view);
        secondStrokeColor = (RelativeLayout) findViewById(R.id.style_line_second_color);
        secondStrokeColor.setOnClickListener(this);
        secondStrokeColorView = findViewById(R.id.style_line_second_color_view);
        lineWidth = findViewById(R.id.style_line_width);
        mLineWidth = findViewById(R.id.style_line_width_bar);
        lineWidthInPx = findViewById(R.id.style_line_width_in_px);
        // Seek-bar listeners are attached before updatePreview, so its setProgress calls run
        // onProgressChanged and write the same values back. For example, alpha 128 gives progress
        // 127, which sets alpha 255−127 = 128 again.
        mLineWidth.setOnSeekBarChangeListener(this);

        fillAlpha = findViewById(R.id.style_fill_opacity);
        fillOpacityInProcent = findViewById(R.id.style_fill_opacity_in_percent);
        fillInvAlphaView = findViewById(R.id.style_fill_opacity_view);
        fillInvAlphaView.setOnSeekBarChangeListener(this);

        lineStyleNoneText = context.getString(R.string.style_line_none);
        lineStyleSolidText = context.getString(R.string.style_line_solid);
        lineStyleDashedText = context.getString(R.string.style_line_dashed);
        lineStyleDashedWithColorText = context.getString(R.string.style_line_dashed_with_color);
        mLineStyle = findViewById(R.id.style_line_style);
        // The dropdown entries are localized strings, and afterTextChanged matches the chosen text
        // against these same strings to pick the style.
        mLineStyleAdapter = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<String>());
        mLineStyleAdapter.add(lineStyleNoneText);
        mLineStyleAdapter.add(lineStyleSolidText);
        mLineStyleAdapter.add(lineStyleDashedText);
        mLineStyleAdapter.add(lineStyleDashedWithColorText);
        mLineStyle.setAdapter(mLineStyleAdapter);

        mFillStyleNone = context.getString(R.string.style_fill_none);
        mFillStyleSolid = context.getString(R.string.style_fill_solid);
        mFillStylePattern = context.getString(R.string.style_fill_pattern);
        mFillStyle = findViewById(R.id.style_fill_style);
        mFillStyleAdapter = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<String>());
        mFillStyleAdapter.add(mFillStyleNone);
        mFillStyleAdapter.add(mFillStyleSolid);
        mFillStyleAdapter.add(mFillStylePattern);
        mFillStyle.setAdapter(mFillStyleAdapter);

        // Runs before the text listeners on the two style dropdowns are added, so setting their
        // initial text does not re-apply a style to the symbolizer.
        updatePreview();

        mLineStyle.addTextChangedListener(this);
        mFillStyle.addTextChangedListener(this);


    }
    /**
     * Only delegates; no editor state is added to the saved state.
     */
    @Override
    protected Parcelable onSaveInstanceState() {

        return super.onSaveInstanceState();
    }

    /**
     * Wires the label tab. labelField gets its listener before its text is set, so the initial
     * text runs through afterTextChanged and shows or hides the label settings.
     */
    private void intTextSymbolizerControls(Context context) {
        labelPreview = findViewById(R.id.style_label_preview);

        labelField = findViewById(R.id.layer_label_field);
        labelField.addTextChangedListener(this);

        labelContour = findViewById(R.id.layer_label_contour);
        mLabelHaloColor = findViewById(R.id.layer_label_contour_color);
        mLabelHaloRadius = (RelativeLayout) findViewById(R.id.layer_label_holo_radius_view);
        labelSettings = findViewById(R.id.layer_label_settings);
        mLabelColorView = findViewById(R.id.layer_label_color_view);
        mLabelContourColorView = findViewById(R.id.layer_label_contour_color_view);
        mLabelColor = findViewById(R.id.layer_label_color);
        mFontSize = findViewById(R.id.layer_label_size_bar);
        fontSizeValue = findViewById(R.id.layer_label_size_bar_in_px);
        mHaloSize = findViewById(R.id.layer_label_halo_size);
        haloSizeValue = findViewById(R.id.layer_label_holo_in_px);
        textButtonBold = findViewById(R.id.buttonBolt);
        textButtonBold.setOnClickListener(this);
        textButtonItalic = (Button) findViewById(R.id.buttonItalic);
        textButtonItalic.setOnClickListener(this);
        if (this.textSymbolizer != null) {
            labelPreview.setLabelSymbolizer(textSymbolizer);
            // Only the first label column is shown.
            labelField.setText(textSymbolizer.getLabelContent().getLabelColumns().get(0));

            setInitialTextSymbolizer();
        } else {
            labelField.setText(getResources().getString(R.string.layer_label_none));
        }
        // The none entry comes first, then the attribute names; choosing none turns the label off.
        ArrayList<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.layer_label_none));
        items.addAll(this.attributes);

        ArrayAdapter<String> labelFieldAdapter = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<>(items));
        labelField.setAdapter(labelFieldAdapter);

        items = new ArrayList<>();
        items.add(getResources().getString(R.string.layer_label_without_contour));
        items.add(getResources().getString(R.string.layer_label_with_contour));
        ArrayAdapter<String> labelContourAdapter = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<>(items));
        labelContour.setAdapter(labelContourAdapter);
        // Added after setInitialTextSymbolizer has set the contour text, so that initial value
        // does not pass through afterTextChanged.
        labelContour.addTextChangedListener(this);
    }

    /**
     * Min scale 0 and max scale Float.MAX_VALUE mean no limit and leave the fields empty.
     * prepareStyledRule turns empty fields back into those values, so a round trip keeps them.
     * Other values are shown without decimals, so 5000.0 shows as 5000.
     */
    private void setScale(Context context) {
        visibilityAbove = findViewById(R.id.layer_style_visibility_above);
        mVisibilityStyleAdapterAbove = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<String>());
        mVisibilityStyleAdapterAbove.addAll(context.getResources().getStringArray(R.array.scaleArray));
        visibilityAbove.setAdapter(mVisibilityStyleAdapterAbove);
        if(mRules.get(0).getMinScale()!=0f)
            visibilityAbove.setText(String.format(Locale.ENGLISH,"%.0f",mRules.get(0).getMinScale()));

        visibilityUnder = findViewById(R.id.layer_style_visibility_under);
        mVisibilityStyleAdapterUnder = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<String>());
        mVisibilityStyleAdapterUnder.addAll(context.getResources().getStringArray(R.array.scaleArray));
        visibilityUnder.setAdapter(mVisibilityStyleAdapterUnder);
        if(mRules.get(0).getMaxScale()!=Float.MAX_VALUE)
            visibilityUnder.setText(String.format(Locale.ENGLISH,"%.0f",mRules.get(0).getMaxScale()));
    }


    /**
     * Copies the text symbolizer into the label controls and attaches the colour and size
     * listeners. Those controls stay inert until this has run, so it also runs when
     * afterTextChanged creates the first text symbolizer.
     */
    private void setInitialTextSymbolizer() {
        if (textSymbolizer.getLabelHaloRadius() != 0) {
            mLabelHaloColor.setVisibility(View.VISIBLE);
            mLabelHaloRadius.setVisibility(View.VISIBLE);
            labelContour.setText(getResources().getString(R.string.layer_label_with_contour));
        } else {
            mLabelHaloColor.setVisibility(View.GONE);
            mLabelHaloRadius.setVisibility(View.GONE);
            textSymbolizer.setLabelHaloRadius(0);
            labelContour.setText(getResources().getString(R.string.layer_label_without_contour));
        }
        // Remembers the radius, so switching the contour off and on again restores it.
        currentHaloSize = (int) textSymbolizer.getLabelHaloRadius();

        if (textSymbolizer.getLabelFontStyle().equals("italic")) {
            textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
            italic = true;
        } else {
            textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            italic = false;
        }
        if (textSymbolizer.getLabelFontWeight().equals("bold")) {
            textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
            bold = true;
        } else {
            textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            bold = false;
        }
        mLabelColor.setOnClickListener(this);
        mLabelColorView.setBackgroundColor(textSymbolizer.getLabelColor());

        mLabelHaloColor.setOnClickListener(this);
        mLabelContourColorView.setBackgroundColor(textSymbolizer.getLabelHaloColor());


        // The shown size is the font size divided by 3, and progress is offset by MIN_FONT_SIZE:
        // size 36 shows 12 px at progress 12.
        fontSizeValue.setText(Math.round(textSymbolizer.getLabelFontSize() / 3) + getResources().getString(R.string.layer_label_size_px));
        mFontSize.setProgress(Math.round(textSymbolizer.getLabelFontSize() - MIN_FONT_SIZE));

        mFontSize.setOnSeekBarChangeListener(this);

        // Radius 0 shows as 1; any other radius shows as radius/3. Progress is (radius−3)/3, so
        // radius 9 shows 3 at progress 2, which matches the progress+1 text in onProgressChanged.
        haloSizeValue.setText(String.valueOf(currentHaloSize == 0 ? 1 : currentHaloSize / 3) + getResources().getString(R.string.layer_label_size_px));
        mHaloSize.setProgress(((Math.round(textSymbolizer.getLabelHaloRadius()) - MIN_HALO_SIZE) / 3));
        mHaloSize.setOnSeekBarChangeListener(this);
    }

    /**
     * The fill colour row is hidden for none. Pattern shows the mark chooser and solid shows the
     * opacity bar, since pattern fills are built opaque.
     */
    void updateFillViewsVisibility() {
        if (FillStyle.NONE.equals(mSelectedFillStyle)) {
            fillColor.setVisibility(View.GONE);
            fillStyleChooser.setVisibility(View.GONE);
            fillAlpha.setVisibility(View.GONE);
        } else {
            fillColor.setVisibility(View.VISIBLE);
            if (FillStyle.PATTERN.equals(mSelectedFillStyle)) {
                /* Fill pattern chooser */
                fillStyleChooser.setVisibility(View.VISIBLE);
                fillAlpha.setVisibility(View.GONE);
            } else {
                fillStyleChooser.setVisibility(View.GONE);
                fillAlpha.setVisibility(View.VISIBLE);
            }
        }

        polygonPreview.setFillStyle(mSelectedFillStyle);
    }

    /**
     * The second colour row appears only for the two-colour dashed style.
     */
    void updateStrokeViewsVisibility() {
        if (LineStyle.NONE.equals(mSelectedLineStyle)) {
            strokeColor.setVisibility(View.GONE);
            secondStrokeColor.setVisibility(View.GONE);
            lineWidth.setVisibility(View.GONE);
        } else {
            lineWidth.setVisibility(View.VISIBLE);
            strokeColor.setVisibility(View.VISIBLE);
            if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
                secondStrokeColor.setVisibility(View.VISIBLE);
            } else {
                secondStrokeColor.setVisibility(View.GONE);
            }
        }
        polygonPreview.setStrokeStyle(mSelectedLineStyle);
    }

    /**
     * Finds the position of a mark in AVAILABLE_SYMBOLS; an unknown mark falls back to index 0.
     */
    private int getSymbolIndex(ShapeSymbols fillPatternType) {
        for (int i = 0; i < AVAILABLE_SYMBOLS.length; i++) {
            if (AVAILABLE_SYMBOLS[i].equals(fillPatternType)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Pushes the symbolizers' current colours, opacity and width into the controls, then refreshes
     * visibility and dropdown text. Opacity progress is 255 minus alpha, shown as a percentage:
     * alpha 128 gives progress 127 and 50%.
     */
    private void updatePreview() {
        fillColorView.setBackgroundColor(polygonSymbolizer.getMainColorWithoutAlpha());
        strokeColorView.setBackgroundColor(polygonSymbolizer.getPolygonStrokePaint().getColor());
        secondStrokeColorView.setBackgroundColor(underlineSymbolizer.getPolygonStrokePaint().getColor());
        fillInvAlphaView.setProgress(255 - polygonSymbolizer.getPolygonFillPaint().getAlpha());
        fillOpacityInProcent.setText(Math.round((255 - polygonSymbolizer.getPolygonFillPaint().getAlpha()) / 2.55) + getResources().getString(R.string.layer_label_size_percent));
        // Width 3 becomes progress 2 because the bar starts at MIN_STROKE_WIDTH.
        mLineWidth.setProgress((int) polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth() - 1);
        lineWidthInPx.setText(String.valueOf((int) polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth()) + getResources().getString(R.string.layer_label_size_px));

        if (FillStyle.PATTERN.equals(mSelectedFillStyle)) {
            String fillPatternType = polygonSymbolizer.getFillPatternType();
            if (fillPatternType != null) {
                // Enum valueOf throws IllegalArgumentException when the stored name matches no
                // ShapeSymbols constant.
                ShapeSymbols symbol = ShapeSymbols.valueOf(fillPatternType);
                fillPatternMark.setCurrentOptionIndex(getSymbolIndex(symbol));
            }
        }

        updateFillViewsVisibility();
        updateStrokeViewsVisibility();
        updateTextFields();
    }

    /**
     * Maps the selections back to dropdown text. Once the style dropdowns have their listeners,
     * each setText here would run through afterTextChanged.
     */
    private void updateTextFields() {

        switch (mSelectedFillStyle) {
            case NONE:
                mFillStyle.setText(mFillStyleNone);
                break;
            case SOLID:
                mFillStyle.setText(mFillStyleSolid);
                break;
            case PATTERN:
                mFillStyle.setText(mFillStylePattern);
                break;
            default:
                break;
        }

        switch (mSelectedLineStyle) {
            case DASHED:
                mLineStyle.setText(lineStyleDashedText);
                break;
            case SOLID:
                mLineStyle.setText(lineStyleSolidText);
                break;
            case DASHED_WITH_COLOR:
                mLineStyle.setText(lineStyleDashedWithColorText);
                break;
            case NONE:
                mLineStyle.setText(lineStyleNoneText);
                break;
            default:
                break;
        }
    }

    /**
     * Built once and cached, with one preview per symbol in AVAILABLE_SYMBOLS order, so chooser
     * indexes line up with the array.
     */
    private List<PolygonFillMarkPreview> getSymbolOptions() {
        if (symbolOptions == null) {
            symbolOptions = new ArrayList<PolygonFillMarkPreview>(AVAILABLE_SYMBOLS.length);
            for (ShapeSymbols symbol : AVAILABLE_SYMBOLS) {
                PolygonFillMarkPreview option = new PolygonFillMarkPreview(getContext(), symbol);
                symbolOptions.add(option);
            }
        }
        return symbolOptions;
    }

    /**
     * Only animates the preview. The symbolizer's fill mark is read from the chooser's index when
     * makeFillPattern builds a pattern fill.
     */
    @Override
    public void onOptionChanged(int selectedOption) {
        ShapeSymbols currentSymbol = AVAILABLE_SYMBOLS[selectedOption];
        polygonPreview.animatedSetFillPattern(currentSymbol);
    }

    /**
     * Writes the edits back into the rules and returns them, or null when neither mode was
     * prepared. Empty scale fields become 0 and Float.MAX_VALUE; text that is not a number makes
     * Float.valueOf throw NumberFormatException.
     */
    @Override
    public ArrayList<Rule> prepareStyledRule() {


            // List mode: every rule gets the same text symbolizer object and the same scale range.
            // Polygon symbolizers are edited separately through the adapter.
            if (mRules != null && (styleType == UNIQUE_VALUES || styleType == CLASSIFICATION)) {
                // A column other than none was chosen, so textSymbolizer was set either in the
                // constructor or in afterTextChanged.
                if (!labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))) {
                    textSymbolizer.setLabelAnchorPointX("0.5");
                    textSymbolizer.setMaxDisplacement(50);

                    for (Rule rule : mRules) {
                        rule.clearTextSymbolizers();
                        rule.addTextSymbolizer(textSymbolizer);
                        if(!visibilityAbove.getText().toString().isEmpty())
                            rule.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
                        else
                            rule.setMinScale(0f);

                        if(!visibilityUnder.getText().toString().isEmpty())
                            rule.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
                        else
                            rule.setMaxScale(Float.MAX_VALUE );
                    }
                } else {
                    // No label: text symbolizers are removed, and only the scale range is applied.
                    for (Rule rule : mRules) {
                        rule.clearTextSymbolizers();
                        if(!visibilityAbove.getText().toString().isEmpty())
                            rule.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
                        else
                            rule.setMinScale(0f);

                        if(!visibilityUnder.getText().toString().isEmpty())
                            rule.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
                        else
                            rule.setMaxScale(Float.MAX_VALUE );
                    }
                }
                return mRules;
            }else if(styleType ==SIMPLE_STYLE){

                // Simple mode rebuilds the first rule. Its symbolizers are cleared, then the
                // underlay (only for two-colour dashed), the text symbolizer and the main
                // symbolizer are added back.
                mRules.get(0).clearPolygonSymbolizers();
                mRules.get(0).clearTextSymbolizers();
                if(!visibilityAbove.getText().toString().isEmpty())
                    mRules.get(0).setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
                else
                    mRules.get(0).setMinScale(0f);

                if(!visibilityUnder.getText().toString().isEmpty())
                    mRules.get(0).setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
                else
                    mRules.get(0).setMaxScale(Float.MAX_VALUE );

                if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {

                    // Added before the main symbolizer, which matches the constructor reading two
                    // symbolizers as underlay then main.
                    mRules.get(0).addPolygonSymbolizer(underlineSymbolizer);
                } else if (LineStyle.NONE.equals(mSelectedLineStyle)) {

                    // Stroke and fill are dropped only when saving. While editing, a none choice
                    // keeps them, so switching back shows the earlier values.
                    polygonSymbolizer.setStroke(null);
                }


                if (FillStyle.NONE.equals(mSelectedFillStyle)) {

                    polygonSymbolizer.setFill(null);
                }
                if (!labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))) {
                    textSymbolizer.setLabelAnchorPointX("0.5");
                    // Anchor Y is set only in simple mode; list mode sets just X.
                    textSymbolizer.setLabelAnchorPointY("1");
                    textSymbolizer.setMaxDisplacement(50);
                    mRules.get(0).addTextSymbolizer(textSymbolizer);
                }


                mRules.get(0).addPolygonSymbolizer(polygonSymbolizer);
                ArrayList<Rule> rules = new ArrayList<>();
                // The filter is cleared, and a new one-element list holding only the first rule is
                // returned.
                mRules.get(0).setFilter(null);
                rules.add(mRules.get(0));
                return rules;
        }else
            return null;
    }

    /**
     * The list passed to the constructor; prepareStyledRule edits and returns its rules.
     */
    private ArrayList<Rule> mRules;
    @Override
    public void updateAdapter(Context context, ArrayList<BaseSymbolizer> list, int position) {
        adapter.getItem(position).clearPolygonSymbolizers();
        ArrayList<PolygonSymbolizer> polygonSymbolizers = new ArrayList<>();
        for(BaseSymbolizer symbolizer : list){
            polygonSymbolizers.add((PolygonSymbolizer)symbolizer);
        }
        for(PolygonSymbolizer symbolizer : polygonSymbolizers){
            adapter.getItem(position).addPolygonSymbolizer(symbolizer);
        }

        adapter.notifyDataSetChanged();


    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Finds the source field by comparing the hash of each field's current text with the hash of
     * the changed Editable. It checks label, contour, line style and fill style, in that order.
     */
    @Override
    public void afterTextChanged(Editable s) {

        if(labelField.getText().hashCode() == s.hashCode()){
            String title = s.toString();
            // The none entry hides the label settings and preview text. textSymbolizer is kept and
            // only left out when saving.
            if (title.equals(getResources().getString(R.string.layer_label_none))) {
                labelSettings.setVisibility(View.GONE);
                labelPreview.setLabelTextVisable(false);


            } else if (!title.isEmpty()) {
                // The first real column creates a black, size-36 text symbolizer with the main
                // symbolizer's name and scale range. It is added to the first rule, and its
                // controls are wired.
                if (textSymbolizer == null) {
                    textSymbolizer = new TextSymbolizer(polygonSymbolizer.getSldName(), polygonSymbolizer.getMinScale(), polygonSymbolizer.getMaxScale());
                    textSymbolizer.setLabelFillColor(Color.BLACK);
                    textSymbolizer.setLabelFontSize(36f);

                    mRules.get(0).addTextSymbolizer(textSymbolizer);
                    labelPreview.setLabelSymbolizer(textSymbolizer);
                    setInitialTextSymbolizer();
                }
                // The label shows only the chosen column, replacing any earlier content.
                LabelContent labelContent = new LabelContent();
                labelContent.addLabelColumn(title);
                textSymbolizer.setLabelContent(labelContent);
                labelSettings.setVisibility(View.VISIBLE);
                labelPreview.setLabelTextVisable(true);
            }
            labelPreview.invalidate();
        }else if(labelContour.getText().hashCode() == s.hashCode()){
            String title = s.toString();
            if(!title.isEmpty()){
                if (title.equals(getResources().getString(R.string.layer_label_with_contour))) {
                    mLabelHaloColor.setVisibility(View.VISIBLE);
                    mLabelHaloRadius.setVisibility(View.VISIBLE);
                    // Turning the contour on restores the last radius, or 3 when none was kept,
                    // and moves the halo bar to match: radius 3 gives progress 0.
                    if(currentHaloSize==0) {
                        textSymbolizer.setLabelHaloRadius(3);
                        currentHaloSize =3;
                        mHaloSize.setProgress(((Math.round(textSymbolizer.getLabelHaloRadius()) - MIN_HALO_SIZE) / 3));
                    }else
                        textSymbolizer.setLabelHaloRadius(currentHaloSize);

                } else {
                    mLabelHaloColor.setVisibility(View.GONE);
                    mLabelHaloRadius.setVisibility(View.GONE);
                    // Radius 0 stands for no contour, while currentHaloSize keeps the previous
                    // value.
                    textSymbolizer.setLabelHaloRadius(0);

                }
                labelPreview.invalidate();
            }
        }else if (mLineStyle.getText().hashCode() == s.hashCode()) {
            String lineStyle = s.toString();
            if (lineStyle.equals(lineStyleSolidText)) {
                mSelectedLineStyle = LineStyle.SOLID;
                makeLineSolid(polygonSymbolizer);
            } else if (lineStyle.equals(lineStyleDashedText)) {
                mSelectedLineStyle = LineStyle.DASHED;
                makeLineDashed(polygonSymbolizer);
            } else if (lineStyleNoneText.equals(lineStyle)) {
                mSelectedLineStyle = LineStyle.NONE;
            } else if (lineStyleDashedWithColorText.equals(lineStyle)) {
                mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
                makeLineDashed(polygonSymbolizer);
            }
            updateStrokeViewsVisibility();
        } else if (mFillStyle.getText().hashCode() == s.hashCode()) {
            String fillStyle = s.toString();
            if (fillStyle.equals(mFillStyleNone)) {
                mSelectedFillStyle = FillStyle.NONE;
            } else if (fillStyle.equals(mFillStyleSolid)) {
                mSelectedFillStyle = FillStyle.SOLID;
                makeFillSolid(polygonSymbolizer);
            } else if (fillStyle.equals(mFillStylePattern)) {
                mSelectedFillStyle = FillStyle.PATTERN;
                makeFillPattern(polygonSymbolizer);
                // Moves the opacity bar to 0 to match the opaque alpha set by makeFillPattern; if
                // the bar actually moves, its listener writes alpha 255 again.
                fillInvAlphaView.setProgress(0);
            }
            updateFillViewsVisibility();
        }
    }
    /**
     * Bold and italic switch between the style word and an empty string. Colour rows open a colour
     * picker whose OK callback updates both the swatch and the symbolizer; cancel changes nothing.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.buttonBolt){
            if (bold) {
                textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
                textSymbolizer.setLabelFontWeight("");
                bold = false;
            } else {
                textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
                textSymbolizer.setLabelFontWeight("bold");
                bold = true;
            }
            labelPreview.setLabelSymbolizer(textSymbolizer);
        }else if(v.getId() == R.id.buttonItalic){
            if (italic) {

                textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
                textSymbolizer.setLabelFontStyle("");

                italic = false;
            } else {
                textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
                textSymbolizer.setLabelFontStyle("italic");

                italic = true;
            }
            labelPreview.setLabelSymbolizer(textSymbolizer);
        }
        // A plain if after the bold and italic branch. The ids differ, so at most one branch runs
        // per click.
        if(v.getId() == R.id.layer_label_color){
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), textSymbolizer.getLabelColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    mLabelColorView.setBackgroundColor(color);
                    // The picker starts from getLabelColor, and the result is stored through
                    // setLabelFillColor.
                    textSymbolizer.setLabelFillColor(color);
                    labelPreview.setLabelSymbolizer(textSymbolizer);
                }
            });
            dialog.show();
        }else  if(v.getId() == R.id.layer_label_contour_color){
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), textSymbolizer.getLabelHaloColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    mLabelContourColorView.setBackgroundColor(color);
                    textSymbolizer.setLabelHaloFill(color);
                    labelPreview.invalidate();
                }
            });
            dialog.show();
        }else if(v.getId() == R.id.style_fill_color){
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), polygonSymbolizer.getMainColorWithoutAlpha(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    fillColorView.setBackgroundColor(color);
                    // Keeps the alpha set by the opacity bar and changes only the RGB part.
                    polygonSymbolizer.setMainColorPreservingAlpha(color);
                    polygonPreview.invalidate();
                }
            });
            dialog.show();


        }else if(v.getId() == R.id.style_line_color){
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), polygonSymbolizer.getPolygonStrokePaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    strokeColorView.setBackgroundColor(color);
                    polygonSymbolizer.setStrokeColor(color);
                    polygonPreview.invalidate();
                }
            });
            dialog.show();
        }else if(v.getId() == R.id.style_line_second_color){
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), underlineSymbolizer.getPolygonStrokePaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    secondStrokeColorView.setBackgroundColor(color);
                    // Only the underlay's stroke colour changes; its row is visible only for the
                    // two-colour dashed style.
                    underlineSymbolizer.setStrokeColor(color);
                    polygonPreview.invalidate();
                }
            });
            dialog.show();
        }
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Opacity bar: progress is inverse alpha, so 0 is opaque. Progress 51 gives alpha 204 and
        // shows 20%.
        if(seekBar.getId() == R.id.style_fill_opacity_view){
            fillOpacityInProcent.setText(String.valueOf(Math.round(progress / 2.55)) + getResources().getString(R.string.layer_label_size_percent));
            polygonSymbolizer.setFillColorAlpha(255 - progress);
            polygonPreview.invalidate();
        }else if(seekBar.getId() == R.id.style_line_width_bar){
            lineWidthInPx.setText(String.valueOf(progress + MIN_STROKE_WIDTH) + getResources().getString(R.string.layer_label_size_px));
            // The width goes to both the drawing paint and the stored stroke of both symbolizers,
            // so the underlay always matches the main width. Progress 2 gives width 3.
            polygonSymbolizer.getPolygonStrokePaint().setStrokeWidth(progress + MIN_STROKE_WIDTH);
            underlineSymbolizer.getPolygonStrokePaint().setStrokeWidth(progress + MIN_STROKE_WIDTH);

            polygonSymbolizer.setStrokeWidth(progress + MIN_STROKE_WIDTH);
            underlineSymbolizer.setStrokeWidth(progress + MIN_STROKE_WIDTH);

            polygonPreview.invalidate();
        }else if(seekBar.getId() == R.id.layer_label_size_bar){
            // The font size is progress plus 24, so progress 12 gives 36, shown as 12 px.
            textSymbolizer.setLabelFontSize(progress + MIN_FONT_SIZE);
            fontSizeValue.setText(String.valueOf((progress + MIN_FONT_SIZE) / 3) + getResources().getString(R.string.layer_label_size_px));
            labelPreview.setLabelSymbolizer(textSymbolizer);
        }else if(seekBar.getId() == R.id.layer_label_halo_size){
            // The radius changes only while the contour is on. Progress 2 gives radius 9, shown as
            // 3 px and remembered in currentHaloSize.
            if(labelContour.getText().toString().equals(getResources().getString(R.string.layer_label_with_contour))) {
                textSymbolizer.setLabelHaloRadius(progress * 3 + MIN_HALO_SIZE);
                currentHaloSize = progress * 3 + MIN_HALO_SIZE;
                haloSizeValue.setText(String.valueOf(progress + 1) + getResources().getString(R.string.layer_label_size_px));
                labelPreview.invalidate();
            }
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    /**
     * Always reports a prepared rule, whatever mode was set up.
     */
    @Override
    public boolean hasPreparedStyledRule() {
        return true;
    }
}
