/*
 * An Android view for editing how a line layer is drawn, spread over three tabs: line appearance,
 * label text and scale visibility. The constructor reads the first rule and splits its one or two
 * line symbolizers into a main line and an underlay. It then wires the label and scale controls
 * and chooses between a list editor for filtered rules and the simple line editor. Seek bars,
 * colour dialogs, toggle buttons and drop-downs write straight into the shared symbolizer objects
 * and redraw the previews. prepareStyledRule later copies the scale texts and label choice into
 * the rules and returns them. One afterTextChanged callback serves three text fields and tells
 * them apart by comparing the hash codes of their texts.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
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
import pl.com.norveno.android.libs.mlas.style.adapters.RulesLinesListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.StyleLabelPreview;
import pl.com.norveno.android.libs.mlas.style.views.StyleLinePreview;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.filter.FilterExpression;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Holds the symbolizers being edited together with their widgets, and acts as the click listener
 * and text watcher for several of those widgets, so one instance handles all user input.
 */
@SuppressWarnings("deprecation")
public class LayerStyleLineLayout extends StylerView implements View.OnClickListener, TextWatcher {


  private ArrayAdapter<String> mVisibilityStyleAdapterAbove;
  private ArrayAdapter<String> mVisibilityStyleAdapterUnder;
  /**
   * Dash intervals for a solid line: 1 on and 0 off, so DashPathEffect draws an unbroken stroke
   * while the SLD dash array still carries a value.
   */
  private static final float[] STYLER_SOLID_LINE = { 1F, 0F };

  /**
   * Dash intervals for dashed lines: 30 on, 30 off, used both as the saved SLD dash array and as
   * the preview paint's path effect.
   */
  private static final float[] STYLER_DASHED_LINE = { 30F, 30F };

  /**
   * Stroke colour for an underlay that has no stroke yet, and fill colour for a newly created
   * label.
   */
  private static final int DEFAULT_UNDERLAY_COLOR = Color.BLACK;

  private static final LineStyle DEFAULT_LINE_STYLE = LineStyle.SOLID;

  /**
   * Offset for the font seek bar: progress 0 stands for font size 24, which is shown as 24 / 3 = 8
   * px.
   */
  private static final int MIN_FONT_SIZE = 24;
  /**
   * Both the step and the offset of the halo seek bar: radius = progress * 3 + 3, so progress 2
   * gives radius 9, shown as 9 / 3 = 3 px.
   */
  private static final int MIN_HALO_SIZE = 3;
  /**
   * Zero, so the line width seek bar progress equals the stroke width.
   */
  private static final int MIN_LINE_WIDTH = 0;

  /**
   * Values for styleType: SIMPLE_STYLE for a rule with no filter, UNIQUE_VALUES and CLASSIFICATION
   * for filtered rules shown as a list.
   */
  private static final int SIMPLE_STYLE = 0;
  private static final int UNIQUE_VALUES = 1;
  private static final int CLASSIFICATION = 2;

  private ArrayList<Rule> mRules;

  /**
   * Drawn on top. In the dashed-with-colour style, the underlay below it shows through the dash
   * gaps as a second colour.
   */
  private LineSymbolizer lineSymbolizer;
  /**
   * When the rule has only one line symbolizer, this one is built here and put back into the rule
   * only if DASHED_WITH_COLOR is chosen in prepareStyledRule.
   */
  private LineSymbolizer underlaySymbolizer;

  private View mLineColorView;

  private RelativeLayout mLineColor;

  private RelativeLayout mSecondLineColor;

  private View mSecondLineColorView;

  private SeekBar mLineWidth;

  private TextView lineWidthInPx;

  private InstantAutoComplete lineStyleTextView;

  private StyleLinePreview linePreview;

  private ArrayAdapter<String> mLineStyleAdapter;

  private LineStyle mSelectedLineStyle = DEFAULT_LINE_STYLE;

  private String styleSolidText;

  private String styleDashedText;

  private String styleDashedWithColorText;

  /**
   * True when the rule came with two line symbolizers. updatePreview uses it to tell
   * DASHED_WITH_COLOR from plain DASHED for a dashed line.
   */
  boolean secondColorDefined;

  /**
   * Null when the first rule has no text symbolizer; afterTextChanged creates one the first time a
   * label column is chosen.
   */
  private TextSymbolizer textSymbolizer;

  TextView column_name;
  Button textButtonBold;
  Button textButtonItalic;

  /**
   * Mirror the toggled state of the bold and italic buttons; onClick flips them.
   */
  Boolean bold = false;
  Boolean italic = false;

  /**
   * Stays -1 until one of the prepareView overloads sets it; prepareStyledRule returns null while
   * it is -1.
   */
  int styleType = -1;

  private InstantAutoComplete labelField;

  private InstantAutoComplete labelContour;

  private SeekBar mFontSize;

  private RelativeLayout mLabelColor;

  private RelativeLayout mLabelHaloColor;

  private View mLabelColorView;

  private StyleLabelPreview labelPreview;

  private LinearLayout labelSettings;

  private TextView fontSizeValue;

  private SeekBar mHaloSize;

  private TextView haloSizeValue;

  private RelativeLayout mLabelHaloRadius;

  private View mLabelContourColorView;

  /**
   * Static, so every instance shares it. It keeps the last non-zero halo radius so that switching
   * the contour off and on again restores that radius.
   */
  private static int currentHaloSize = 0;

  TabHost mTabHost;

  private ClearableInstantAutoComplete visibilityAbove;
  private ClearableInstantAutoComplete visibilityUnder;

  LinearLayout view;

  ArrayList<String> attributes;

  RulesLinesListAdapter adapter;

  String tabelName;


  /**
   * rules must not be null and must hold at least one rule, since rules.get(0) is read first;
   * attributes must not be null because the label drop-down adds them all. Throws
   * IllegalArgumentException when the first rule has no line symbolizers or more than two.
   */
  public LayerStyleLineLayout (Context context, ArrayList<Rule> rules, ArrayList<String> attributes, String tableName) {
    super(context);
    tabelName = tableName;

    if (rules == null) {
      throw new IllegalArgumentException("Null rule passed as argument");
    }

    textSymbolizer = (rules.get(0).getTextSymbolizers().size() > 0 ? rules.get(0).getTextSymbolizers().get(0) : null);

    this.attributes = attributes;

    // The layout has to be inflated into this view before any of the findViewById calls below can
    // find the tab contents.
    inflate(context, R.layout.layer_line, this);

    mRules = rules;

    mTabHost  = findViewById(android.R.id.tabhost);

    // setup() has to run before addTab when the TabHost is not hosted by a TabActivity.
    mTabHost.setup();


    mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_style))
      .setIndicator(context.getString(R.string.styler_label_style))
      .setContent(R.id.layer_style_line));
    mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_label))
      .setIndicator(context.getString(R.string.styler_label_label))
      .setContent(R.id.layer_style_label));
    mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_scale))
      .setIndicator(context.getString(R.string.styler_label_scale))
      .setContent(R.id.layer_style_scale));

    LayoutInflater layoutInflater  = LayoutInflater.from(context);

    view = (LinearLayout) findViewById(R.id.layer_style_line);

    // Label and scale controls are wired before the line symbolizers are resolved. They only need
    // textSymbolizer, attributes and mRules, all of which are set above.
    intTextSymbolizerControls(context);
    setScale(context);

    // With two symbolizers the first one is the underlay, because symbolizers are drawn in order
    // and it must lie beneath the main line.
    List<LineSymbolizer> rulesSymbolizers = mRules.get(0).getLineSymbolizers();
    if (rulesSymbolizers.isEmpty() || rulesSymbolizers.size() > 2) {
      throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
    } else if (rulesSymbolizers.size() == 1) {
      lineSymbolizer = rulesSymbolizers.get(0);
      // The new underlay copies the SLD name and scale range of the main line, so it behaves like
      // it once it is added to the rule.
      underlaySymbolizer = new LineSymbolizer(lineSymbolizer.getSldName(), lineSymbolizer.getMinScale(), lineSymbolizer.getMaxScale());
      secondColorDefined = false;
    } else {
      underlaySymbolizer = rulesSymbolizers.get(0);
      lineSymbolizer = rulesSymbolizers.get(1);
      secondColorDefined = true;
    }

    // Runs for both the found and the newly built underlay, so the underlay always has a stroke as
    // wide as the main line and is solid.
    makeUnderlayDefault(underlaySymbolizer, lineSymbolizer);

    // A rule with a filter expression is one of several per-value rules and gets the list editor;
    // otherwise the single-rule line editor is inflated.
    if (mRules.get(0).getRuleFilterExpression() != null) {
      RelativeLayout relativeLayout = (RelativeLayout)layoutInflater.inflate(R.layout.layer_style_list, null);
      view.addView(relativeLayout);
      column_name = findViewById(R.id.column_name);
      column_name.setText(FilterExpression.getFilterPropertyName(mRules.get(0).getFilter()));
      prepareView(context, mRules);
     }
    else
    {
      LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.layer_style_line, null);
      view.addView(linearLayout);
      prepareView(context);
    }


  }


  /**
   * Sets up the list editor. A not-equal-to filter on the first rule marks unique values; any
   * other filter is treated as classification. The screen title is set to match.
   */
  private void prepareView (Context context, ArrayList<Rule> rules) {

    if (FilterExpression.isNotEqualToFilter(rules.get(0).getFilter()))
    {
      styleType = UNIQUE_VALUES;
      ((Activity)context).setTitle(getResources().getString(R.string.style_unique_values));
    }
    else
    {
      styleType = CLASSIFICATION;
      ((Activity)context).setTitle(getResources().getString(R.string.style_classification));
    }

    ListView list = findViewById(android.R.id.list);

    // The list sits inside a scrolling tab. On touch down the parent is told not to intercept, so
    // the list scrolls itself; on touch up that is released. The event is still passed to the
    // list, and true is returned to consume it.
    list.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            view.getParent().requestDisallowInterceptTouchEvent(true);
            break;
          case MotionEvent.ACTION_UP:
            view.getParent().requestDisallowInterceptTouchEvent(false);
            break;
        }
        view.onTouchEvent(motionEvent);
        return true;
      }
    });

    // The third argument is true only for UNIQUE_VALUES, since styleType 1 is that constant.
    adapter = new RulesLinesListAdapter(context, rules, styleType == 1);
    list.setAdapter(adapter);
  }

  /**
   * Sets up the simple editor for a single unfiltered rule. Both previews share the same
   * symbolizer objects that prepareStyledRule later returns.
   */
  private void prepareView (Context context) {

    // simple look for the lines!!!

    styleType = SIMPLE_STYLE;
    ((Activity)context).setTitle(getResources().getString(R.string.style_simple));


    mSecondLineColorView = findViewById(R.id.style_line_second_color_view);
    mLineColorView = findViewById(R.id.style_line_color_view);
    linePreview = findViewById(R.id.style_line_preview);
    linePreview.setLineSymbolizer(lineSymbolizer);
    linePreview.setUnderlaySymbolizer(underlaySymbolizer);

    mLineColor = findViewById(R.id.style_line_color);
    mLineColor.setOnClickListener(this);

    // line style

    styleSolidText = context.getString(R.string.style_line_solid);
    styleDashedText = context.getString(R.string.style_line_dashed);
    styleDashedWithColorText = context.getString(R.string.style_line_dashed_with_color);

    lineStyleTextView = findViewById(R.id.style_line_style);
    // Items are added in the order solid, dashed, dashed with colour; afterTextChanged maps these
    // same strings back to LineStyle values.
    mLineStyleAdapter = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>());

    mLineStyleAdapter.add(styleSolidText);
    mLineStyleAdapter.add(styleDashedText);
    mLineStyleAdapter.add(styleDashedWithColorText);

    lineStyleTextView.setAdapter(mLineStyleAdapter);
    // The listener is attached before setInitialLineStyleValue calls setText, so that call fires
    // afterTextChanged and applies the starting style.
    lineStyleTextView.addTextChangedListener(this);

    // line thickness
    mLineWidth = findViewById(R.id.style_line_width_bar);
    lineWidthInPx = findViewById(R.id.style_line_width_in_px);

    // Each change sets the paint width and the SLD stroke width on both symbolizers, so the
    // underlay always stays as wide as the main line. Example: progress 5 gives width 5 and label
    // text "5" plus the px suffix.
    mLineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
      public void onProgressChanged(SeekBar seekBar, int progress,
        boolean fromUser) {
        progress += MIN_LINE_WIDTH;
        lineWidthInPx.setText(String.valueOf(progress) +
          getResources().getString(R.string.layer_label_size_px));
        lineSymbolizer.getLineStrokePaint().setStrokeWidth((float) progress);
        underlaySymbolizer.getLineStrokePaint().setStrokeWidth((float) progress);
        lineSymbolizer.setStrokeWidth(progress);
        underlaySymbolizer.setStrokeWidth(progress);
        linePreview.invalidate();
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // secondary line color (underlay of a dash line)
    mSecondLineColor = findViewById(R.id.style_line_second_color);
    // mSecondLineColor has to be found before updatePreview, because updatePreview calls
    // setLineStyle, which shows or hides this row.
    mSecondLineColor.setOnClickListener(this);

    // Setting the seek bar progress inside updatePreview can fire the width listener above, which
    // is already attached.
    updatePreview(secondColorDefined);

    // Has to follow updatePreview, which decides mSelectedLineStyle from the existing stroke.
    setInitialLineStyleValue();

  }

  /**
   * Wires the label tab. With an existing text symbolizer it shows that symbolizer's first label
   * column and its font and halo settings; otherwise the field shows the "none" entry.
   */
  private void intTextSymbolizerControls(Context context) {

    labelPreview = findViewById(R.id.style_label_preview);
    labelField = findViewById(R.id.layer_label_field);

    // Attached before setText below, so that setText fires afterTextChanged. There "none" hides
    // the label settings, and a column name rebuilds the label content from that single column.
    labelField.addTextChangedListener(this);
    labelContour = findViewById(R.id.layer_label_contour);

    mLabelHaloColor = findViewById(R.id.layer_label_contour_color);
    mLabelHaloRadius = findViewById(R.id.layer_label_holo_radius_view);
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
    textButtonItalic = findViewById(R.id.buttonItalic);
    textButtonItalic.setOnClickListener(this);

    if (textSymbolizer != null) {
      labelPreview.setLabelSymbolizer(textSymbolizer);
      labelField.setText(textSymbolizer.getLabelContent().getLabelColumns().get(0));
      setInitialTextSymbolizer();
    } else {
      labelField.setText(getResources().getString(R.string.layer_label_none));
    }

    // The "none" entry comes first, followed by every attribute column offered as a label source.
    ArrayList<String> labelFieldsList = new ArrayList<String>();
    labelFieldsList.add(getResources().getString(R.string.layer_label_none));
    labelFieldsList.addAll(attributes);
    ArrayAdapter<String> tmpFieldsAutoCompleteAdapter = new ArrayAdapter<String>(context,
      R.layout.dropdown_item, new ArrayList<String>(labelFieldsList));
    labelField.setAdapter(tmpFieldsAutoCompleteAdapter);

    ArrayList<String> labelContourList = new ArrayList<String>();
    labelContourList.add(getResources().getString(R.string.layer_label_without_contour));
    labelContourList.add(getResources().getString(R.string.layer_label_with_contour));
    ArrayAdapter<String> labelContourAdapter = new ArrayAdapter<String>(context,
      R.layout.dropdown_item, new ArrayList<String>(labelContourList));
    labelContour.setAdapter(labelContourAdapter);
    // Attached only after setInitialTextSymbolizer has set the contour text, so that first setText
    // does not run the contour branch of afterTextChanged.
    labelContour.addTextChangedListener(this);
  }

  /**
   * Fills both scale drop-downs from the same string array. A min scale of 0 and a max scale of
   * Float.MAX_VALUE count as no limit and leave the field empty; other values are shown without
   * decimals, e.g. 25000.0 becomes "25000".
   */
  private void setScale(Context context) {


    visibilityAbove = findViewById(R.id.layer_style_visibility_above);
    mVisibilityStyleAdapterAbove = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<String>());
    mVisibilityStyleAdapterAbove.addAll(context.getResources().getStringArray(R.array.scaleArray));
    visibilityAbove.setAdapter(mVisibilityStyleAdapterAbove);
    if(mRules.get(0).getMinScale() != 0)
    visibilityAbove.setText(String.format(Locale.ENGLISH, "%.0f", mRules.get(0).getMinScale()));

    visibilityUnder = findViewById(R.id.layer_style_visibility_under);
    mVisibilityStyleAdapterUnder = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<String>());
    mVisibilityStyleAdapterUnder.addAll(context.getResources().getStringArray(R.array.scaleArray));
    visibilityUnder.setAdapter(mVisibilityStyleAdapterUnder);
    if(mRules.get(0).getMaxScale() != Float.MAX_VALUE)
    visibilityUnder.setText(String.format(Locale.ENGLISH, "%.0f", mRules.get(0).getMaxScale()));


  }


  private void makeUnderlayDefault(LineSymbolizer lineSymbolizer, LineSymbolizer mainLineSymbolizer) {

    int underlayColor = lineSymbolizer.getStroke() != null ? lineSymbolizer.getStroke().getStrokeColor() : DEFAULT_UNDERLAY_COLOR;
    Stroke stroke = new Stroke();
    stroke.setStrokeWidth(mainLineSymbolizer.getLineStrokePaint().getStrokeWidth());
    stroke.setStrokeColor(underlayColor);
    lineSymbolizer.setStroke(stroke);

    makeLineSolid(lineSymbolizer);

  }

  /**
   * set initial size of text and halo
   */
  private void setInitialTextSymbolizer() {

    // A non-zero halo radius means the contour is shown, together with its colour and radius rows;
    // radius 0 hides them.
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

    // Seeds the shared halo memory from the loaded radius, which may be 0.
    currentHaloSize = (int)textSymbolizer.getLabelHaloRadius();

    if (textSymbolizer.getLabelFontStyle().equals("italic")) {
      textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
      italic = true;
    }
    else {
      textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
      italic = false;
    }

    if (textSymbolizer.getLabelFontWeight().equals("bold")) {
      textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
      bold = true;
    }
    else {
      textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
      bold = false;
    }




    mLabelColor.setOnClickListener(this);
    mLabelColorView.setBackgroundColor(textSymbolizer.getLabelColor());
    mLabelHaloColor.setOnClickListener(this);
    mLabelContourColorView.setBackgroundColor(textSymbolizer.getLabelHaloColor());

    // Shown sizes are the stored size divided by 3. Example: a stored size of 36 is shown as 12 px
    // and sets the seek bar to 36 - 24 = 12.
    fontSizeValue.setText(Math.round(textSymbolizer.getLabelFontSize() / 3) +
      getResources().getString(R.string.layer_label_size_px));
    mFontSize.setProgress(Math.round(textSymbolizer.getLabelFontSize() - MIN_FONT_SIZE));

    // Each move stores progress + 24 as the font size and shows a third of it. Progress 0 gives
    // size 24, shown as 8 px.
    mFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        progress += MIN_FONT_SIZE;
        textSymbolizer.setLabelFontSize(progress);
        fontSizeValue.setText(String.valueOf(progress / 3) +
          getResources().getString(R.string.layer_label_size_px));
        labelPreview.setLabelSymbolizer(textSymbolizer);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    // Shows 1 while no halo is set, otherwise the radius divided by 3, e.g. radius 9 shows 3.
    haloSizeValue.setText((currentHaloSize == 0 ? String.valueOf(1) : currentHaloSize / 3) +
      getResources().getString(R.string.layer_label_size_px));
    // Inverts radius = progress * 3 + 3. Example: radius 9 gives (9 - 3) / 3 = 2.
    mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius()) - MIN_HALO_SIZE) / MIN_HALO_SIZE);

    mHaloSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        // Moves are applied only while the contour choice reads "with contour"; otherwise the
        // symbolizer is left unchanged.
        if (labelContour.getText().toString().equals(getResources().getString(R.string.layer_label_with_contour))) {
          progress = progress * MIN_HALO_SIZE + MIN_HALO_SIZE;

          textSymbolizer.setLabelHaloRadius(progress);
          currentHaloSize = progress;

          haloSizeValue.setText(String.valueOf((progress / MIN_HALO_SIZE)) +
            getResources().getString(R.string.layer_label_size_px));
          labelPreview.invalidate();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
  }

  /**
   * The setText call fires afterTextChanged, which maps the text back to the style and calls
   * setLineStyle.
   */
  private void setInitialLineStyleValue() {
    if (LineStyle.SOLID.equals(mSelectedLineStyle)) {
      lineStyleTextView.setText(styleSolidText);
    } else if (LineStyle.DASHED.equals(mSelectedLineStyle)) {
      lineStyleTextView.setText(styleDashedText);
    } else {
      lineStyleTextView.setText(styleDashedWithColorText);
    }
  }

  /**
   * Both dashed variants give the main line the dash pattern. The underlay stays solid from
   * makeUnderlayDefault, so in DASHED_WITH_COLOR it shows its colour through the gaps. The second
   * colour row is shown only for that style.
   */
  private void setLineStyle() {
    if (LineStyle.SOLID.equals(mSelectedLineStyle)) {
      makeLineSolid(lineSymbolizer);
    } else {
      makeLineDashed(lineSymbolizer);
    }
    linePreview.animatedSetLineStyle(mSelectedLineStyle);
    if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
      mSecondLineColor.setVisibility(View.VISIBLE);
    } else {
      mSecondLineColor.setVisibility(View.GONE);
    }
  }

  /**
   * Sets the saved SLD dash array and also the preview paint's path effect, so the saved style and
   * the preview agree.
   */
  private void makeLineSolid(LineSymbolizer lineSymbolizer) {
    lineSymbolizer.setStrokeDashArray(STYLER_SOLID_LINE);
    lineSymbolizer.getLineStrokePaint().setPathEffect(new DashPathEffect(STYLER_SOLID_LINE,0));
  }

  private void makeLineDashed(LineSymbolizer lineSymbolizer) {
    lineSymbolizer.setStrokeDashArray(STYLER_DASHED_LINE);
    lineSymbolizer.getLineStrokePaint().setPathEffect(new DashPathEffect(STYLER_DASHED_LINE, 0));
  }

  /**
   * Builds the line controls from the main symbolizer's paint: width, both colours and style. A
   * solid stroke means SOLID; a dashed one means DASHED_WITH_COLOR when an underlay was loaded,
   * otherwise DASHED. Example: paint width 4.0 sets progress 4 and shows "4" plus the px suffix.
   */
  private void updatePreview(boolean isUnderlayDefined) {

    mLineWidth.setProgress(MIN_LINE_WIDTH +
      (int) lineSymbolizer.getLineStrokePaint().getStrokeWidth());
    lineWidthInPx.setText(String.valueOf((int) lineSymbolizer.getLineStrokePaint().getStrokeWidth()) +
      getResources().getString(R.string.layer_label_size_px));
    mLineColorView.setBackgroundColor(lineSymbolizer.getLineStrokePaint().getColor());
    mSecondLineColorView.setBackgroundColor(underlaySymbolizer.getLineStrokePaint().getColor());
    if (lineSymbolizer.getStroke().isSolidLine()) {
      mSelectedLineStyle = LineStyle.SOLID;
    } else {
      if (isUnderlayDefined) {
        mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
      } else {
        mSelectedLineStyle = LineStyle.DASHED;
      }
    }
    setLineStyle();
  }

  public boolean hasPreparedStyledRule() {
    return true;
  }

  /**
   * For filtered rules, every rule gets the same text symbolizer instance and the same scale
   * range, or loses its labels when "none" is chosen; the same mRules list is returned. For the
   * simple style, the first rule's symbolizers and filter are rebuilt and it is returned alone in
   * a new list. Scale text that is not a number makes Float.valueOf throw NumberFormatException.
   */
  @Override
  public ArrayList<Rule> prepareStyledRule() {

    if (mRules != null && (styleType == UNIQUE_VALUES || styleType == CLASSIFICATION)) {

      if (!labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))) {

        // An anchor X of 0.5 centres the label horizontally; only the simple path below also sets
        // anchor Y.
        textSymbolizer.setLabelAnchorPointX("0.5");
        textSymbolizer.setMaxDisplacement(50.0f);

        // The single textSymbolizer object is added to every rule, so a later change to it shows
        // up in all of them.
        for (Rule i : mRules) {
          i.clearTextSymbolizers();
          i.addTextSymbolizer(textSymbolizer);

          if (!visibilityAbove.getText().toString().isEmpty()) {
            i.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
          } else {
            // An empty field gives 0 for the minimum here and Float.MAX_VALUE for the maximum
            // below, the same values setScale treats as no limit.
            i.setMinScale(0.0f);
          }

          if (!visibilityUnder.getText().toString().isEmpty()) {
            i.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
          } else {
            i.setMaxScale(Float.MAX_VALUE);
          }
        }
      }
      else
      {

        for (Rule i : mRules) {
          i.clearTextSymbolizers();

          if (!visibilityAbove.getText().toString().isEmpty()) {
            i.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
          } else {
            i.setMinScale(0.0f);
          }

          if (!visibilityUnder.getText().toString().isEmpty()) {
            i.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
          } else {
            i.setMaxScale(Float.MAX_VALUE);
          }

        }
      }

      return mRules;
    }

    if (styleType == SIMPLE_STYLE) {

      // Clearing first means calling this more than once does not add the symbolizers twice.
      mRules.get(0).clearLineSymbolizers(); // clearing the old symbolizers
      mRules.get(0).clearTextSymbolizers();

      if (!visibilityAbove.getText().toString().isEmpty()) {
        mRules.get(0).setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
      } else {
        mRules.get(0).setMinScale(0.0f);
      }

      if (!visibilityUnder.getText().toString().isEmpty()) {
        mRules.get(0).setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
      } else {
        mRules.get(0).setMaxScale(Float.MAX_VALUE);
      }

      // The underlay is added before the main line so it is drawn beneath it; in the other two
      // styles it is left out.
      if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
        mRules.get(0).addLineSymbolizer(underlaySymbolizer);
      }
      mRules.get(0).addLineSymbolizer(lineSymbolizer);

      if (!labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))) {
        textSymbolizer.setLabelAnchorPointX("0.5");
        textSymbolizer.setLabelAnchorPointY("1");
        textSymbolizer.setMaxDisplacement(50.0f);

        mRules.get(0).addTextSymbolizer(textSymbolizer);
      }

      Log.d("LineStyler", "Returning " + mRules.get(0).getLineSymbolizers().size() + " line symbolizers");

      ArrayList<Rule> singleRule = new ArrayList<Rule>();

      // With the filter removed, the single rule applies to every feature of the layer.
      mRules.get(0).setFilter(null);
      singleRule.add(mRules.get(0));

      return singleRule;
    }

    return null;
  }

  /**
   * Replaces the line symbolizers of the list rule at position with the given ones, in the same
   * order, then refreshes the list. Each element must be a LineSymbolizer or the cast throws
   * ClassCastException.
   */
  @Override
  public void updateAdapter(Context context, ArrayList<BaseSymbolizer> singleRuleSymbolizer,  int position) {
    adapter.getItem(position).clearLineSymbolizers();
    ArrayList<LineSymbolizer> newLineSymbolizersList = new ArrayList<>();
    for (BaseSymbolizer i : singleRuleSymbolizer) {
      newLineSymbolizersList.add((LineSymbolizer) i);
    }

    for (LineSymbolizer i : newLineSymbolizersList) {
      adapter.getItem(position).addLineSymbolizer(i);
    }

    adapter.notifyDataSetChanged();
  }

  /**
   * The bold and italic toggles and the four colour rows are handled by two separate if chains, so
   * each click is checked against both.
   */
  @Override
  public void onClick(View view) {



    if(view.getId() == R.id.buttonBolt)
    {
      if (bold)
      {
        textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
        // An empty weight string clears bold; the italic branch below clears the style the same
        // way.
        textSymbolizer.setLabelFontWeight("");
        bold = false;
      }
      else
      {
        textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
        textSymbolizer.setLabelFontWeight("bold");
        bold = true;
      }
      labelPreview.setLabelSymbolizer(textSymbolizer);
    }
    else if(view.getId() == R.id.buttonItalic)
    {
      if (italic)
      {
        textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
        textSymbolizer.setLabelFontStyle("");
        italic = false;
      }
      else
      {
        textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
        textSymbolizer.setLabelFontStyle("italic");
        italic = true;
      }
      labelPreview.setLabelSymbolizer(textSymbolizer);
    }





    if(view.getId() == R.id.layer_label_color)
    {
      // Opens the colour picker on the current label colour; only onOk writes the chosen colour
      // back, and cancel changes nothing.
      AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), textSymbolizer.getLabelColor(),
        false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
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
      dialog.show();
    }
    else if(view.getId() == R.id.layer_label_contour_color)
    {
      AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), textSymbolizer.getLabelHaloColor(),
        false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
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
      dialog.show();
    }
    else if(view.getId() == R.id.style_line_color)
    {
      AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), lineSymbolizer.getLineStrokePaint().getColor(),
        false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
        @Override
        public void onOk(AmbilWarnaDialog dialog, int color) {
          mLineColorView.setBackgroundColor(color);
          // Only the main line takes the new colour; the underlay is changed only through the
          // second colour row.
          lineSymbolizer.setStrokeColor(color);
          linePreview.invalidate();
        }
        @Override
        public void onCancel(AmbilWarnaDialog dialog) {
        }
      });
      dialog.show();
    }
    else if(view.getId() == R.id.style_line_second_color)
    {
      AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), underlaySymbolizer.getLineStrokePaint().getColor(),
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
    }
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                int i2) {
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
  }

  /**
   * Serves the label field, the contour choice and the line style field. It finds the field that
   * changed by comparing the hash code of each field's current text with the changed Editable, in
   * that order.
   */
  @Override
  public void afterTextChanged(Editable editable) {
    if (labelField.getText().hashCode() == editable.hashCode()) {
      String newValue = editable.toString();
      // The "none" entry hides the label settings and the preview text; an empty text changes
      // nothing but still redraws.
      if (newValue.equals(getResources().getString(R.string.layer_label_none))) {
        labelSettings.setVisibility(View.GONE);
        labelPreview.setLabelTextVisable(false);
      } else if (!newValue.isEmpty()) {
        // The first time a column is chosen, a text symbolizer is created with the line's name and
        // scale range, black fill and size 36 (shown as 12 px). It is added to the first rule, and
        // setInitialTextSymbolizer then wires the font, halo and colour controls that were skipped
        // at construction.
        if (textSymbolizer == null) {
          textSymbolizer = new TextSymbolizer(lineSymbolizer.getSldName(), lineSymbolizer.getMinScale(), lineSymbolizer.getMaxScale());
          textSymbolizer.setLabelFillColor(DEFAULT_UNDERLAY_COLOR);
          textSymbolizer.setLabelFontSize(36f);
          mRules.get(0).addTextSymbolizer(textSymbolizer);
          labelPreview.setLabelSymbolizer(textSymbolizer);
          setInitialTextSymbolizer();
        }
        // A new label content holding only the chosen column replaces any earlier one.
        LabelContent labelContent = new LabelContent();
        labelContent.addLabelColumn(newValue);
        textSymbolizer.setLabelContent(labelContent);
        labelSettings.setVisibility(View.VISIBLE);
        labelPreview.setLabelTextVisable(true);
      }
      labelPreview.invalidate();

    } else if (labelContour.getText().hashCode() == editable.hashCode()) {
      String newValue = editable.toString();
      if (!newValue.isEmpty()) {
        if (newValue.equals(getResources().getString(R.string.layer_label_with_contour))) {
          mLabelHaloColor.setVisibility(View.VISIBLE);
          mLabelHaloRadius.setVisibility(View.VISIBLE);
          // Turning the contour on restores the remembered radius. On the first use that radius is
          // 0, so it starts at 3 and the seek bar at progress 0.
          if (currentHaloSize == 0) {
            textSymbolizer.setLabelHaloRadius(MIN_HALO_SIZE);
            currentHaloSize = MIN_HALO_SIZE;
            mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius()) - MIN_HALO_SIZE) / MIN_HALO_SIZE);
          } else {
            textSymbolizer.setLabelHaloRadius(currentHaloSize);
          }
        } else {
          mLabelHaloColor.setVisibility(View.GONE);
          mLabelHaloRadius.setVisibility(View.GONE);
          // Radius 0 removes the halo; currentHaloSize is kept so turning the contour back on
          // restores it.
          textSymbolizer.setLabelHaloRadius(0);
        }
        labelPreview.invalidate();
      }
    }
    else if (lineStyleTextView.getText().hashCode() == editable.hashCode()) {
      // Text that matches none of the three names keeps the previous style, and setLineStyle still
      // reapplies it.
      String newStyle = editable.toString();
      if(newStyle.equals(styleSolidText)) {
        mSelectedLineStyle = LineStyle.SOLID;
      } else if(newStyle.equals(styleDashedText)) {
        mSelectedLineStyle = LineStyle.DASHED;
      } else if(newStyle.equals(styleDashedWithColorText)) {
        mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
      }
      setLineStyle();
    }
  }
}
