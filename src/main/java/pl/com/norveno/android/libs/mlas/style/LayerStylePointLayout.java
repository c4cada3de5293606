/*
 * Builds a three-tab editor for the styling rules of a point layer: the point symbol, the label
 * and the visible scale range. The constructor reads the first rule and picks one of two modes.
 * The list mode shows filtered rules (unique values or classification) through an adapter, and the
 * simple mode edits one rule's symbol, optional halo symbol, colours and size in place. Listeners
 * write straight into the shared symbolizer objects and refresh the previews, so edits reach the
 * rule objects before saving. prepareStyledRule then copies the scale fields and the label choice
 * into the rules and returns them, while updateAdapter and onSymbolChanged let the host push in
 * symbols chosen elsewhere.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import pl.com.norveno.android.libs.commons.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesPointsListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.FontPreview;
import pl.com.norveno.android.libs.mlas.style.views.PointSymbolOptionPreview;
import pl.com.norveno.android.libs.mlas.style.views.StyleLabelPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePointPreview;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.filter.FilterExpression;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The view is its own listener for clicks on colour frames, anchor buttons and font-style buttons,
 * for text changes in the label and contour fields, and for the halo check box.
 */
public class LayerStylePointLayout extends StylerView implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener {
    /**
     * Marks offered as point symbols; getSymbolIndex maps a mark to its position in this array.
     */
    private static final PointSymbolizer.Marks[] AVAILABLE_SYMBOLS = new PointSymbolizer.Marks[]{
            PointSymbolizer.Marks.SQUARE,
            PointSymbolizer.Marks.CIRCLE_WITH_FILL,
            PointSymbolizer.Marks.CROSS,
            PointSymbolizer.Marks.TRIANGLE,
            PointSymbolizer.Marks.X,
            PointSymbolizer.Marks.STAR
    };
    /**
     * Values of styleType; the field stays -1 until one of the prepareView overloads sets one of
     * these.
     */
    private static final int SIMPLE_STYLE = 0;
    private static final int UNIQUE_VALUES = 1;
    private static final int CLASSIFICATION = 2;
    /**
     * Label font size at seek bar progress 0; the bar adds its progress to this and the label
     * shows a third of the result, so progress 12 means font size 36 shown as 12 px.
     */
    private static final int MIN_FONT_SIZE = 24;
    /**
     * Smallest label halo radius: the halo bar maps progress p to radius 3p + 3, and
     * getDefaultHaloSize adds one to it for symbols that have a font paint.
     */
    private static final int MIN_HALO_SIZE = 3;
    /**
     * Extra size given to the halo symbol over the point symbol when the symbol has no font paint.
     */
    private static final int DEFAULT_HALO_SIZE = 8;
    Button textButtonBold;
    Button textButtonItalic;
    /**
     * Label symbolizer from the first rule, or null until a label column is first chosen in
     * afterTextChanged; on save this same instance is attached to every rule.
     */
    private TextSymbolizer textSymbolizer;
    private RelativeLayout mLabelColor;
    private RelativeLayout mLabelHaloColor;
    private RelativeLayout mLabelHaloRadius;
    private SeekBar mFontSize;
    private SeekBar mHaloSize;
    private View mLabelColorView;
    private View mLabelContourColorView;
    private TextView fontSizeValue;
    private TextView haloSizeValue;
    private LinearLayout labelSettings;
    private StyleLabelPreview labelPreview;
    private InstantAutoComplete labelField;
    private InstantAutoComplete labelContour;
    /**
     * Mirror the highlighted state of the bold and italic buttons so each click can toggle the
     * font weight or style.
     */
    Boolean bold = false;
    Boolean italic = false;
    private ClearableInstantAutoComplete visibilityAbove;
    private ClearableInstantAutoComplete visibilityUnder;
    private ArrayAdapter<String> mVisibilityStyleAdapterAbove;
    private ArrayAdapter<String> mVisibilityStyleAdapterUnder;
    ImageButton top;
    ImageButton center;
    ImageButton under;

    LinearLayout view;
    /**
     * Rules given to the constructor; simple mode edits and returns only the first, list mode
     * shows all of them and writes scale and label into each.
     */
    private ArrayList<Rule> mRules;
    /**
     * Assigned only in list mode by prepareView(Context, ArrayList), and updateAdapter reads it.
     */
    RulesPointsListAdapter adapter;
    TextView column_name;
    ArrayList<String> attributes;

    int styleType = -1;
    /**
     * Halo drawn under the point symbol; when the rule has a single point symbolizer a new one is
     * built here and saved only if haloSet becomes true.
     */
    private PointSymbolizer haloSymbolizer;
    private PointSymbolizer pointSymbolizer;
    /**
     * Decides whether prepareStyledRule adds haloSymbolizer to the rule; it starts from the
     * symbolizer count and then follows the halo check box.
     */
    private boolean haloSet = false;
    private RelativeLayout symbolColorFrame;
    private View symbolColorView;
    private SeekBar symbolSize;
    private TextView symbolSizeInPixels;
    private List<PointSymbolOptionPreview> symbolOptions;
    private StylePointPreview pointPreview;
    TabHost mTabHost;
    private CheckBox haloToggle;
    private RelativeLayout haloColorFrame;
    private View haloColorView;
    private FontPreview fontPreview;
    /**
     * Static, so the last label halo radius carries over between instances of this view in the
     * same process; zero means none chosen yet, and choosing the contour option then starts at
     * radius 3.
     */
    private static int currentHaloSize = 0;
    String tabelName;

    public LayerStylePointLayout(final Context context, ArrayList<Rule> rules, ArrayList<String> attributes, String tabelName) {
        super(context);
        this.tabelName = tabelName;
        // Besides being non-null, rules must hold at least one element, because element 0 is read
        // on the next line.
        if (rules == null) {
            throw new IllegalArgumentException("Null rule passed as argument");
        }
        // Only the first text symbolizer of the first rule is edited.
        textSymbolizer = rules.get(0).getTextSymbolizers().size() > 0 ? rules.get(0).getTextSymbolizers().get(0) : null;
        this.attributes = attributes;
        // Inflating must come first, since every findViewById below looks into this layout.
        inflate(context, R.layout.layer_point, this);
        mRules = rules;

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup();

        // Three tabs in the order symbol, label, scale; each tab's tag and its indicator use the
        // same string.
        TabHost.TabSpec spec1 = mTabHost.newTabSpec(context.getString(R.string.styler_label_style));
        spec1.setIndicator(context.getString(R.string.styler_label_style));
        spec1.setContent(R.id.layer_style_point);
        mTabHost.addTab(spec1);
        spec1 = mTabHost.newTabSpec(context.getString(R.string.styler_label_label));
        spec1.setIndicator(context.getString(R.string.styler_label_label));
        spec1.setContent(R.id.layer_style_label);
        mTabHost.addTab(spec1);
        spec1 = mTabHost.newTabSpec(context.getString(R.string.styler_label_scale));
        spec1.setIndicator(context.getString(R.string.styler_label_scale));
        spec1.setContent(R.id.layer_style_scale);
        mTabHost.addTab(spec1);

        final LayoutInflater inflater = LayoutInflater.from(context);
        view = findViewById(R.id.layer_style_point);

        // Label and scale controls are wired before the point symbolizers are checked, so both
        // modes have them.
        intTextSymbolizerControls(context);
        setScale(context);

        List<PointSymbolizer> pointSymbolizers = mRules.get(0).getPointSymbolizers();
        // One point symbolizer means no halo. With two, the first is read as the halo and the
        // second as the symbol, which is the order prepareStyledRule writes them back in.
        if (pointSymbolizers.isEmpty() || pointSymbolizers.size() > 2) {
            throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
        } else if (pointSymbolizers.size() == 1) {
            pointSymbolizer = pointSymbolizers.get(0);
            // The new halo copies the symbol's name and scale range; its size and style are set
            // just below.
            haloSymbolizer = new PointSymbolizer(pointSymbolizer.getSldName(), pointSymbolizer.getMinScale(), pointSymbolizer.getMaxScale());
            haloSet = false;
        } else {
            haloSymbolizer = pointSymbolizers.get(0);
            pointSymbolizer = pointSymbolizers.get(1);
            haloSet = true;
        }

        // workaround to make halo bigger than symbol by default
        makeHaloSymbolizerDefault(haloSymbolizer, pointSymbolizer);

        // A filter on the first rule means a set of classified rules shown as a list; without one,
        // the single rule gets the simple symbol editor.
        if (mRules.get(0).getRuleFilterExpression() != null) {
            RelativeLayout ll = (RelativeLayout) inflater.inflate(R.layout.layer_style_list, view, false);
            view.addView(ll);
            column_name = findViewById(R.id.column_name);
            // The property named in the first rule's filter is shown as the list heading.
            column_name.setText(FilterExpression.getFilterPropertyName(mRules.get(0).getFilter()));
            prepareView(context, mRules);
        } else {
            LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.layer_style_point, view, false);
            view.addView(ll);
            prepareView(context);
            // The symbol button starts the picker for a result only when the context is an
            // Activity, and passes the current font name when there is one; the chosen symbol
            // comes back through onSymbolChanged.
            ll.findViewById(R.id.symbol_select_btn).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (getContext() instanceof Activity) {
                        Intent intent = new Intent(getContext(), SymbolPickerActivity.class);
                        if (LayerStylePointLayout.this.pointSymbolizer.getPointFontName() != null) {
                            intent.putExtra("currentFont", LayerStylePointLayout.this.pointSymbolizer.getPointFontName());
                        }
                        ((Activity) LayerStylePointLayout.this.getContext()).startActivityForResult(intent, 48266);
                    }
                }
            });
        }
    }

    /**
     * Workaround: makes halo symbol with size of real symbol plus the default halo size.
     */
    private void makeHaloSymbolizerDefault(PointSymbolizer halo, PointSymbolizer symbol) {
        // Sets halo size to symbol size plus getDefaultHaloSize, e.g. a mark of size 10 gets a
        // halo of 18 and a font symbol of size 10 gets 14; this overwrites any size stored on a
        // halo read from the rule.
        halo.setPointSize(symbol.getPointSize() + getDefaultHaloSize(), null);
        halo.setPointStyle(symbol.getPointStyle());
    }

    /**
     * isNotEqualToFilter decides between unique values (true) and classification (false). The choice
     * sets the screen title and tells the list adapter how to show each rule.
     */
    private void prepareView(final Context context, ArrayList<Rule> rules) {
        // The context is cast to Activity to set the title, so this mode needs an Activity
        // context.
        if (FilterExpression.isNotEqualToFilter(rules.get(0).getFilter())) {
            styleType = UNIQUE_VALUES;
            ((Activity) context).setTitle(getResources().getString(R.string.style_unique_values));
        } else {
            styleType = CLASSIFICATION;
            ((Activity) context).setTitle(getResources().getString(R.string.style_classification));
        }

        // The list sits inside a scrolling parent: on press the parent is told not to intercept
        // touches and on release it may again, so drags scroll the list instead of the page.
        ListView lv = findViewById(android.R.id.list);
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // The event is passed to the list by hand and reported as consumed, so the list
                // handles it itself.
                v.onTouchEvent(event);
                return true;
            }
        });
        // The adapter gets true for unique values and false for classification.
        adapter = new RulesPointsListAdapter(context, rules, styleType == UNIQUE_VALUES ? true : false);
        lv.setAdapter(adapter);
    }

    /**
     * Sets up simple mode: one rule, with symbol, halo and size controls bound to pointSymbolizer
     * and haloSymbolizer; the context must be an Activity for the title cast.
     */
    public void prepareView(final Context context) {
        this.styleType = SIMPLE_STYLE;
        ((Activity) context).setTitle(getResources().getString(R.string.style_simple));

        pointPreview = findViewById(R.id.point_symbol_preview);
        // The symbol select button is itself a FontPreview that draws the current symbol.
        fontPreview = findViewById(R.id.symbol_select_btn);
        pointPreview.setPointSymbolizer(pointSymbolizer);
        fontPreview.setPointSymbolizer(pointSymbolizer);
        pointPreview.setHaloSymbolizer(haloSymbolizer);
        symbolColorFrame = findViewById(R.id.style_label_color);
        symbolColorFrame.setOnClickListener(this);
        symbolColorView = findViewById(R.id.style_label_color_view);
        symbolSizeInPixels = findViewById(R.id.style_label_size_bar_in_px);
        symbolSize = findViewById(R.id.style_label_size_bar);
        symbolSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Also runs when updatePreview calls setProgress, so the halo size always follows the
            // symbol size: progress 12 gives a symbol of 12 and a halo of 20, or 16 when the
            // symbol has a font paint.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                symbolSizeInPixels.setText(String.valueOf(progress) + getResources().getString(R.string.layer_label_size_px));
                pointSymbolizer.setPointSize(progress, null);
                haloSymbolizer.setPointSize(progress + getDefaultHaloSize(), null);
                pointPreview.invalidate();
            }
        });

        haloToggle = findViewById(R.id.halo_toggle);
        haloToggle.setOnCheckedChangeListener(this);

        haloColorFrame = findViewById(R.id.halo_color_frame);
        haloColorFrame.setOnClickListener(this);
        haloColorView = findViewById(R.id.halo_color);
        // Must run after every view above is found; setting the halo check box also calls
        // onCheckedChanged when its state changes.
        updatePreview();
    }

    /**
     * Finds the label tab's controls, fills the label and contour choice lists and, when a text
     * symbolizer exists, loads its settings into them.
     */
    private void intTextSymbolizerControls(final Context context) {
        labelPreview = findViewById(R.id.style_label_preview);

        labelField = findViewById(R.id.layer_label_field);
        // The watcher is attached before the setText calls below, so the initial label text goes
        // through afterTextChanged, which shows or hides the label settings.
        labelField.addTextChangedListener(this);


        labelContour = findViewById(R.id.layer_label_contour);
        mLabelHaloColor = findViewById(R.id.layer_label_contour_color);
        mLabelHaloRadius = findViewById(R.id.layer_label_holo_radius_view);
        labelSettings = findViewById(R.id.layer_label_settings);
        mLabelColorView = findViewById(R.id.layer_label_color_view);
        mLabelContourColorView = findViewById(R.id.layer_label_contour_color_view);
        mLabelColor = findViewById(R.id.layer_label_color);

        top = findViewById(R.id.buttonTop);
        center = findViewById(R.id.buttonCenter);
        under = findViewById(R.id.buttonUnder);
        mFontSize = findViewById(R.id.layer_label_size_bar);
        fontSizeValue = findViewById(R.id.layer_label_size_bar_in_px);
        mHaloSize = findViewById(R.id.layer_label_halo_size);
        haloSizeValue = findViewById(R.id.layer_label_holo_in_px);
        textButtonBold = findViewById(R.id.buttonBolt);
        textButtonBold.setOnClickListener(this);
        textButtonItalic = findViewById(R.id.buttonItalic);
        textButtonItalic.setOnClickListener(this);

        if (textSymbolizer != null) {
            labelPreview.setLabelSymbolizer(textSymbolizer);
            // Only the first label column of the symbolizer is shown.
            labelField.setText(textSymbolizer.getLabelContent().getLabelColumns().get(0));
            setInitialTextSymbolizer();
        } else
            labelField.setText(getResources().getString(R.string.layer_label_none));

        // The choice list holds the "none" entry followed by every attribute name; attributes must
        // be non-null.
        ArrayList<String> labelOptions = new ArrayList<>();
        labelOptions.add(getResources().getString(R.string.layer_label_none));
        labelOptions.addAll(attributes);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>(labelOptions));
        labelField.setAdapter(adapter);

        ArrayList<String> stList = new ArrayList<>();
        stList.add(getResources().getString(R.string.layer_label_without_contour));
        stList.add(getResources().getString(R.string.layer_label_with_contour));
        adapter = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<>(stList));
        labelContour.setAdapter(adapter);

        // Attached last: the contour setText inside setInitialTextSymbolizer during construction
        // runs before this, so it does not reach afterTextChanged, but later calls made from
        // afterTextChanged do.
        labelContour.addTextChangedListener(this);
    }

    /**
     * Both scale fields offer the same preset list; a field is filled only when the rule's bound
     * differs from 0 (min) or Float.MAX_VALUE (max), the values prepareStyledRule writes for empty
     * fields. A min of 25000.0 is shown as "25000".
     */
    private void setScale(final Context context) {
        visibilityAbove = findViewById(R.id.layer_style_visibility_above);
        mVisibilityStyleAdapterAbove = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<String>());
        mVisibilityStyleAdapterAbove.addAll(context.getResources().getStringArray(R.array.scaleArray));
        visibilityAbove.setAdapter(mVisibilityStyleAdapterAbove);
        if (mRules.get(0).getMinScale() != 0)
            visibilityAbove.setText(String.format(Locale.ENGLISH, "%.0f", mRules.get(0).getMinScale()));


        visibilityUnder = findViewById(R.id.layer_style_visibility_under);
        mVisibilityStyleAdapterUnder = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<String>());
        mVisibilityStyleAdapterUnder.addAll(context.getResources().getStringArray(R.array.scaleArray));
        visibilityUnder.setAdapter(mVisibilityStyleAdapterUnder);
        if (mRules.get(0).getMaxScale() != Float.MAX_VALUE)
            visibilityUnder.setText(String.format(Locale.ENGLISH, "%.0f", mRules.get(0).getMaxScale()));


    }

    /**
     * Loads the text symbolizer's settings into the label controls and attaches their listeners;
     * it runs from the constructor when the rule has a label and from afterTextChanged when one is
     * first created.
     */
    private void setInitialTextSymbolizer() {
        // A nonzero halo radius selects the contour option and shows its colour and radius
        // controls; zero hides them.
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

        currentHaloSize = (int) textSymbolizer.getLabelHaloRadius();

        // Font style and weight are compared with equals, so both getters must return non-null
        // strings.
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

        findViewById(R.id.layout_Label_displacement_view).setVisibility(View.VISIBLE);

        // Anchor Y of 1, 0 or 0.5 highlights top, under or center; any other value leaves all
        // three unhighlighted.
        if (textSymbolizer.getLabelAnchorPointY() == 1) {
            top.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
        } else if (textSymbolizer.getLabelAnchorPointY() == 0) {
            under.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
        } else if (textSymbolizer.getLabelAnchorPointY() == 0.5) {
            center.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
        }
        top.setOnClickListener(this);
        center.setOnClickListener(this);
        under.setOnClickListener(this);

        mLabelHaloColor.setOnClickListener(this);
        mLabelContourColorView.setBackgroundColor(textSymbolizer.getLabelHaloColor());
        // Font size 36 shows "12" px and sets progress 12, the inverse of the bar's mapping.
        fontSizeValue.setText(Math.round(textSymbolizer.getLabelFontSize() / 3) + getResources().getString(R.string.layer_label_size_px));
        mFontSize.setProgress(Math.round(textSymbolizer.getLabelFontSize() - 24));

        mFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                textSymbolizer.setLabelFontSize(MIN_FONT_SIZE + progress);
                fontSizeValue.setText(String.valueOf((MIN_FONT_SIZE + progress) / 3) + getResources().getString(R.string.layer_label_size_px));
                labelPreview.setLabelSymbolizer(textSymbolizer);
            }
        });
        // Radius 0 shows 1 px, and radius 9 shows 3 px.
        haloSizeValue.setText(String.valueOf(currentHaloSize == 0 ? 1 : currentHaloSize / 3) + getResources().getString(R.string.layer_label_size_px));

        // Inverse of radius = 3p + 3: radius 9 gives progress 2, and radius 0 gives -1, which the
        // SeekBar clamps to 0.
        mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius()) - MIN_HALO_SIZE) / 3);
        mHaloSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The radius changes only while the contour option is chosen; e.g. progress 2
                // gives radius 9 and shows 3 px.
                if (labelContour.getText().toString().equals(getResources().getString(R.string.layer_label_with_contour))) {
                    int radius = progress * 3 + 3;
                    textSymbolizer.setLabelHaloRadius(radius);
                    currentHaloSize = radius;
                    haloSizeValue.setText(String.valueOf(progress + 1) + getResources().getString(R.string.layer_label_size_px));
                    labelPreview.invalidate();
                }
            }
        });
    }

    /**
     * Copies both symbol colours, the symbol size and the halo state into the simple-mode
     * controls.
     */
    private void updatePreview() {
        symbolColorView.setBackgroundColor(pointSymbolizer.getPointPaint().getColor());
        haloColorView.setBackgroundColor(haloSymbolizer.getPointPaint().getColor());

        // setProgress runs the size listener when the value changes, which also resets the halo
        // size from the symbol size.
        symbolSize.setProgress((int) pointSymbolizer.getPointSize());
        symbolSizeInPixels.setText((int) pointSymbolizer.getPointSize() + getResources().getString(R.string.layer_label_size_px));

        if (haloSet) {
            haloToggle.setChecked(true);
            pointPreview.setHalo(true);
            haloColorFrame.setVisibility(View.VISIBLE);
        } else {
            haloToggle.setChecked(false);
            pointPreview.setHalo(false);
            haloColorFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search; a mark that is not in AVAILABLE_SYMBOLS, or null, gives index 0.
     */
    private int getSymbolIndex(final PointSymbolizer.Marks pointStyle) {
        for (int i = 0; i < AVAILABLE_SYMBOLS.length; i++) {
            if (AVAILABLE_SYMBOLS[i].equals(pointStyle)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Builds a new preview for each available mark on every call and replaces the stored list.
     */
    private List<PointSymbolOptionPreview> getSymbolOptions() {
        symbolOptions = new ArrayList<PointSymbolOptionPreview>(AVAILABLE_SYMBOLS.length);
        for (PointSymbolizer.Marks mark : AVAILABLE_SYMBOLS) {
            PointSymbolOptionPreview option = new PointSymbolOptionPreview(getContext(), mark);
            symbolOptions.add(option);
        }
        return symbolOptions;
    }

    /**
     * Gives 4 (MIN_HALO_SIZE + 1) when the symbol has a font paint, otherwise 8.
     */
    private int getDefaultHaloSize() {
        if (pointSymbolizer != null && pointSymbolizer.getFontPaint() != null) {
            return MIN_HALO_SIZE + 1;
        }
        return DEFAULT_HALO_SIZE;
    }

    /**
     * A FONT event sets a glyph looked up through dbh, and any other type sets a mark; both
     * previews are the ones found by the simple-mode prepareView.
     */
    public void onSymbolChanged(SymbolSelectedEvent event, MetaDatabaseHelper dbh) {
        if (SymbolSelectedEvent.SymbolType.FONT.equals(event.getType())) {
            pointPreview.animatedSetFontGlyph(dbh, event.getFont(), event.getFontGlyphId());
            fontPreview.animatedSetFontGlyph(dbh, event.getFont(), event.getFontGlyphId());
        } else {
            pointPreview.animatedSetMark(event.getMark());
            fontPreview.animatedSetMark(event.getMark());
        }
    }

    @Override
    public ArrayList<Rule> prepareStyledRule() {
        if (mRules != null && (this.styleType == LayerStylePointLayout.UNIQUE_VALUES || this.styleType == LayerStylePointLayout.CLASSIFICATION)) {
            // In list mode the label choice is shared: any value other than "none" attaches the
            // same text symbolizer to every rule, and "none" removes the labels from all of them.
            if (!labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))) {
                // Anchor X 0.5 and a maximum displacement of 50 are written on every save.
                textSymbolizer.setLabelAnchorPointX("0.5");
                textSymbolizer.setMaxDisplacement(50);
                for (Rule rule : mRules) {
                    rule.clearTextSymbolizers();
                    rule.addTextSymbolizer(textSymbolizer);

                    // An empty field gives min 0 or max Float.MAX_VALUE, which setScale reads back
                    // as unset; "25000" becomes 25000f, and text that is not a number makes
                    // Float.valueOf throw NumberFormatException.
                    if (!visibilityAbove.getText().toString().isEmpty())
                        rule.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
                    else rule.setMinScale(0);

                    if (!visibilityUnder.getText().toString().isEmpty())
                        rule.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
                    else rule.setMaxScale(Float.MAX_VALUE);
                }
            } else {
                for (Rule rule : mRules) {
                    rule.clearTextSymbolizers();

                    if (!visibilityAbove.getText().toString().isEmpty())
                        rule.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
                    else rule.setMinScale(0);

                    if (!visibilityUnder.getText().toString().isEmpty())
                        rule.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
                    else rule.setMaxScale(Float.MAX_VALUE);
                }
            }
            // The same list is returned, changed in place.
            return mRules;
        } else if (this.styleType == LayerStylePointLayout.SIMPLE_STYLE)

        {
            // Simple mode rebuilds the first rule's symbolizers from the editor state.
            mRules.get(0).clearPointSymbolizers();
            mRules.get(0).clearTextSymbolizers();

            if (!visibilityAbove.getText().toString().isEmpty())
                mRules.get(0).setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
            else mRules.get(0).setMinScale(0);

            if (!visibilityUnder.getText().toString().isEmpty())
                mRules.get(0).setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
            else mRules.get(0).setMaxScale(Float.MAX_VALUE);

            // The halo is added before the symbol, so a saved rule with two point symbolizers
            // reads back as halo then symbol in the constructor.
            if (haloSet) {
                mRules.get(0).addPointSymbolizer(haloSymbolizer);
            }

            if (!labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))) {
                textSymbolizer.setLabelAnchorPointX("0.5");
                textSymbolizer.setMaxDisplacement(50);
                mRules.get(0).addTextSymbolizer(textSymbolizer);
            }
            mRules.get(0).addPointSymbolizer(pointSymbolizer);
            // The filter is removed and a new list holding only the first rule is returned.
            mRules.get(0).setFilter(null);
            ArrayList<Rule> temp = new ArrayList<Rule>();
            temp.add(mRules.get(0));
            return temp;
        }
        // Reached only when styleType is not one of the three modes.
        return null;
    }


    /**
     * Replaces the point symbolizers of the rule at position with the given ones, in order, and
     * refreshes the list; every element is cast to PointSymbolizer, so any other subtype throws
     * ClassCastException.
     */
    @Override
    public void updateAdapter(Context context, ArrayList<BaseSymbolizer> symbolizer, int position) {

        adapter.getItem(position).clearPointSymbolizers();

        ArrayList<PointSymbolizer> list = new ArrayList<>();
        for (BaseSymbolizer base : symbolizer) {
            list.add((PointSymbolizer) base);
        }

        for (PointSymbolizer sym : list) {
            adapter.getItem(position).addPointSymbolizer(sym);
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Makes size colours at full value, stepping the hue from a random start and lowering
     * saturation each step. For size 12: the hue step is 30, saturation drops by 0.5 per color,
     * and it returns to 1 on reaching 0, so saturations alternate 1 and 0.5.
     */
    private ArrayList<Integer> getColors(int size) {
        ArrayList<Integer> result = new ArrayList<>();

        // Integer division: size 7 gives a step of 51.
        float hueDelta = 360 / size;
        float satDeltaDelta = 1f / (size / 6);
        float satDelta = 1;

        Random rand = new Random();
        float hue = rand.nextFloat() * 360;

        float[] hsv = new float[3];
        while (size > 0) {
            hue += hueDelta;
            // Keeps the hue within HSV's 0 to 360 range after each step.
            if (hue > 360) hue -= 360;
            hsv[0] = hue;
            hsv[1] = satDelta;
            hsv[2] = 1f;
            satDelta -= satDeltaDelta;
            if (satDelta <= 0) satDelta = 1;
            result.add(Color.HSVToColor(hsv));
            size--;
        }
        return result;
    }

    /**
     * Like getColors but adds 60 to each hue step, and changes saturation and value only when the
     * remaining count is a multiple of 6. For size 12: the step is 90 and the saturation decrement
     * is 0.3; colours 1 to 6 use saturation and value 1, 0.7, 0.7, 0.7, 0.7, 0.7, and the seventh
     * switches to 0.4 and 0.9.
     */
    private ArrayList<Integer> getColorsNew2(int size) {
        ArrayList<Integer> result = new ArrayList<>();
        final int diff = 60;

        float hueDelta = 360 / size;
        float satDeltaDelta = .6f / (float) (size / 6);
        float satDelta = 1;

        Random rand = new Random();
        float hue = rand.nextFloat() * 360;

        float[] sat = new float[]{.7f, .9f, .6f, .8f, 1f};
        float[] hsv = new float[3];
        float sato = 1;
        int i = 0;
        while (size > 0) {
            hue += hueDelta + diff;
            if (hue > 360) hue -= 360;
            hsv[0] = hue;
            hsv[1] = satDelta;
            hsv[2] = sato;
            // The new values take effect on the next colour, since hsv was filled above.
            if ((size % 6) == 0) {
                satDelta -= satDeltaDelta;
                if (satDelta <= 0) satDelta = 1;
                // Resets the index before it passes the five entries of sat.
                if (i > 4) i = 0;
                sato = sat[i++];
            }
            result.add(Color.HSVToColor(hsv));
            size--;
        }
        return result;
    }

    /**
     * Dispatches by view id: anchor buttons, colour frames and bold/italic toggles each change one
     * property of a symbolizer and refresh the matching preview.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonTop) {
            top.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
            center.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            under.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            // Anchor values are written as strings such as "1.0f", which the symbolizer parses.
            textSymbolizer.setLabelAnchorPointY("1.0f");
        } else if (v.getId() == R.id.buttonCenter) {
            top.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            center.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
            under.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            textSymbolizer.setLabelAnchorPointY("0.5f");
        } else if (v.getId() == R.id.buttonUnder) {
            top.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            center.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            under.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
            textSymbolizer.setLabelAnchorPointY("0.0f");
        } else if (v.getId() == R.id.style_label_color) {
            // Each colour dialog starts from the current colour; OK writes the colour to the
            // symbolizer and its swatch, and cancel changes nothing.
            AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(getContext(), pointSymbolizer.getPointPaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    pointSymbolizer.setPointColor(color);
                    symbolColorView.setBackgroundColor(color);
                    pointPreview.invalidate();
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {
                }
            });
            ambilWarnaDialog.show();

        } else if (v.getId() == R.id.halo_color_frame) {
            AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(getContext(), haloSymbolizer.getPointPaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    haloSymbolizer.setPointColor(color);
                    haloColorView.setBackgroundColor(color);
                    pointPreview.invalidate();
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {
                }
            });
            ambilWarnaDialog.show();
        } else if (v.getId() == R.id.buttonBolt) {
            // Turning bold off writes an empty weight, so setInitialTextSymbolizer later sees it
            // as not bold.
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
        } else if (v.getId() == R.id.buttonItalic) {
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
        } else if (v.getId() == R.id.layer_label_color) {
            AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(getContext(), textSymbolizer.getLabelColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    mLabelColorView.setBackgroundColor(color);
                    textSymbolizer.setLabelFillColor(color);
                    labelPreview.setLabelSymbolizer(textSymbolizer);
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {
                }
            });
            ambilWarnaDialog.show();

        } else if (v.getId() == R.id.layer_label_contour_color) {
            AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(getContext(), textSymbolizer.getLabelHaloColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    mLabelContourColorView.setBackgroundColor(color);
                    textSymbolizer.setLabelHaloFill(color);
                    labelPreview.invalidate();
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {
                }
            });
            ambilWarnaDialog.show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    /**
     * Shared by the label and contour fields; the field is picked by comparing its text's hash
     * code with the changed editable's hash code.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (labelField.getText().hashCode() == s.hashCode()) {
            String str = s.toString();
            // Choosing "none" hides the label settings but keeps textSymbolizer; prepareStyledRule
            // then leaves the label out of the rules.
            if (str.equals(getResources().getString(R.string.layer_label_none))) {
                labelSettings.setVisibility(GONE);
                labelPreview.setLabelTextVisable(false);
            } else if (!str.isEmpty()) {
                // The first real column creates a label with black fill and size 36, using the
                // point symbolizer's name and scale range, adds it to the first rule, then loads
                // it into the controls.
                if (textSymbolizer == null) {
                    textSymbolizer = new TextSymbolizer(pointSymbolizer.getSldName(), pointSymbolizer.getMinScale(), pointSymbolizer.getMaxScale());
                    textSymbolizer.setLabelFillColor(Color.BLACK);
                    textSymbolizer.setLabelFontSize(36);
                    mRules.get(0).addTextSymbolizer(textSymbolizer);
                    labelPreview.setLabelSymbolizer(textSymbolizer);
                    setInitialTextSymbolizer();
                }
                // The label content is replaced on every change by a single column named by the
                // field's text, including text typed part way.
                LabelContent lc = new LabelContent();
                lc.addLabelColumn(str);
                textSymbolizer.setLabelContent(lc);
                labelSettings.setVisibility(VISIBLE);
                labelPreview.setLabelTextVisable(true);
            }
            labelPreview.invalidate();
        } else if (labelContour.getText().hashCode() == s.hashCode()) {
            String str = s.toString();
            if (!str.isEmpty()) {
                if (str.equals(getResources().getString(R.string.layer_label_with_contour))) {
                    mLabelHaloColor.setVisibility(View.VISIBLE);
                    mLabelHaloRadius.setVisibility(View.VISIBLE);
                    // The first time the contour is chosen the radius starts at 3, which is
                    // progress 0; later it restores the last radius.
                    if (currentHaloSize == 0) {
                        textSymbolizer.setLabelHaloRadius(3);
                        currentHaloSize = 3;
                        mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius()) - MIN_HALO_SIZE) / 3);
                    } else {
                        textSymbolizer.setLabelHaloRadius(currentHaloSize);
                    }
                } else {
                    mLabelHaloColor.setVisibility(View.GONE);
                    mLabelHaloRadius.setVisibility(View.GONE);
                    // Radius 0 hides the contour but keeps currentHaloSize, so switching back
                    // restores the earlier radius.
                    textSymbolizer.setLabelHaloRadius(0);
                }
                labelPreview.invalidate();
            }
        }
    }


    /**
     * Only updates haloSet and the halo views; the halo symbolizer is kept either way and saved
     * only while haloSet is true.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            haloSet = true;
            haloColorFrame.setVisibility(View.VISIBLE);
            pointPreview.setHalo(true);
        } else {
            haloSet = false;
            haloColorFrame.setVisibility(View.GONE);
            pointPreview.setHalo(false);
        }
    }

    /**
     * Always reports that a styled rule is ready.
     */
    @Override
    public boolean hasPreparedStyledRule() {
        return true;
    }
}
