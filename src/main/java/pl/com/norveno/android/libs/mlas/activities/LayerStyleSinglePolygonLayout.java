/*
 * Edits the fill and stroke style of one polygon rule, held as one or two PolygonSymbolizer
 * objects, and returns the edited list as the activity result. onCreate takes the list and rule
 * position from saved state or the launching intent. It splits the list into a main symbolizer and
 * an underline symbolizer (the second colour of the dashed-with-colour style), works out the
 * current fill and line styles, fills in any missing fill and stroke, wires the views and calls
 * updatePreview. Dropdown text changes, seek bars, colour dialogs and the pattern chooser each
 * change the shared symbolizers and redraw the StylePolygonPreview. Save builds a new list,
 * underline first when it is used, and returns it with the unchanged rule position.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import pl.com.norveno.android.libs.mlas.style.views.FillStyle;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserScroll;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserView;
import pl.com.norveno.android.libs.mlas.style.views.PolygonFillMarkPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePolygonPreview;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.ShapeSymbols;
import pl.com.norveno.android.sld.Stroke;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The activity is its own listener for clicks, dropdown text, seek bars and the pattern chooser,
 * so each handler tells its sources apart by view id or by which field's text changed.
 */
public class LayerStyleSinglePolygonLayout extends Activity implements
		OptionChooserScroll.OnOptionChangedListener, View.OnClickListener, TextWatcher, SeekBar.OnSeekBarChangeListener {
	
	private static final String TAG = "LayerStyleSinglePolygonLayout";
	
	/**
	 * This order is the option index used everywhere: getSymbolOptions builds the chooser views in
	 * it, and onOptionChanged, getSymbolIndex and makeFillPattern all index into it, so reordering
	 * changes which mark an index means.
	 */
	private static final ShapeSymbols[] AVAILABLE_SYMBOLS = {
														ShapeSymbols.BACKSLASH, 
														ShapeSymbols.CARROW, 
														ShapeSymbols.DOT,
														ShapeSymbols.HORLINE,
														ShapeSymbols.OARROW,
														ShapeSymbols.PLUS,
														ShapeSymbols.SLASH,
														ShapeSymbols.TIMES,
														ShapeSymbols.VERTLINE
														};

	// polygon fill preview views
	private View fillStyleChooser;
	private RelativeLayout fillColor;
	private View fillColorView;
	private View fillAlpha;
	private TextView fillOpacityInProcent;
	
	/**
	 * Width shown at seek bar progress 0; onProgressChanged computes width = 1 + progress
	 * (progress 4 gives 5 px), and updatePreview sets progress to width minus 1.
	 */
	private static final int MIN_STROKE_WIDTH = 1;
	private static final int DEFAULT_STROKE_COLOR = Color.BLACK;
	private static final int DEFAULT_STROKE_WIDTH = 3;
	private static final int DEFAULT_FILL_COLOR = Color.BLUE;
	/**
	 * Graphic size given to a pattern fill built in makeFillPattern.
	 */
	private static final int DEFAULT_PATTERN_SIZE = 30;

	// polygon line preview views
	private RelativeLayout strokeColor;
	private RelativeLayout secondStrokeColor;
	private View strokeColorView;
	private View secondStrokeColorView;
	private View lineWidth;
    private SeekBar mLineWidth;
	private TextView lineWidthInPx;

	/**
	 * DashPathEffect intervals of 1 on and 0 off, so the stroke draws as a continuous line; the
	 * same array is stored as the SLD dash array.
	 */
	private static final float[] STYLER_SOLID_LINE = new float[] { 1, 0 };
	/**
	 * Thirty on, thirty off, used for both DASHED and DASHED_WITH_COLOR on the main symbolizer.
	 */
	private static final float[] STYLER_DASHED_LINE = new float[] { 30, 30 };
	
	// used to set preview
	private List<PolygonFillMarkPreview> symbolOptions;
	private OptionChooserScroll fillPatternMark;
	private StylePolygonPreview polygonPreview;
	
	//stuff for lineStyles
	private String lineStyleNoneText;
	private String lineStyleSolidText;
	private String lineStyleDashedText;
	private String lineStyleDashedWithColorText;
	private InstantAutoComplete mLineStyle;
	private ArrayAdapter<String> mLineStyleAdapter;
	
	//stuff for fillStyles
	private String mFillStyleNone;
	private String mFillStyleSolid;
	private String mFillStylePattern;
	private InstantAutoComplete mFillStyle;
	private ArrayAdapter<String> mFillStyleAdapter;
	private SeekBar fillInvAlphaView;
	
	/**
	 * These two fields drive view visibility, dropdown text and what Save writes; onCreate always
	 * overwrites the initial values.
	 */
	private FillStyle mSelectedFillStyle = FillStyle.NONE;
	private LineStyle mSelectedLineStyle = LineStyle.SOLID;

	/**
	 * Keys for the saved-state Bundle only; the launching intent and the result use the keys from
	 * RulesLinesListAdapter.
	 */
	public static String EDITED_RULE = "edited_rule";
	public static String EDITED_RULE_POSITION = "edited_rule_position";
	/**
	 * Read back only when the rule has a single symbolizer, because then the underline is not part
	 * of the saved list.
	 */
	private static final String SAVED_UNDERLINE_SYMBOLIZER = "saved_underline_symbolizer";
	private static final String SAVED_FILL_STYLE = "saved_fill_style";
	private static final String SAVED_LINE_STYLE = "saved_line_style";
	
	/**
	 * Main symbolizer whose fill and stroke all the controls edit; it is also the last item of the
	 * list returned on Save.
	 */
	private PolygonSymbolizer polygonSymbolizer;
	/**
	 * Second symbolizer whose solid stroke gives the second colour of DASHED_WITH_COLOR; it is
	 * returned only for that style.
	 */
	private PolygonSymbolizer underlineSymbolizer;
	/**
	 * The list as received, checked in onCreate to hold one or two items; its items are the
	 * objects being edited.
	 */
	List<PolygonSymbolizer> polygonSymbolizers = null;
	/**
	 * Passed back unchanged on Save so the caller knows which rule to replace; -1 when no position
	 * came in.
	 */
	int rulePosition = -1;
	Bundle extras;

	/**
	 * Wraps the base context through LocaleManager before anything else runs, so the getString
	 * calls in onCreate read from the returned resources.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The list contains the very objects being edited, so their current fill and stroke go
		// into the saved state; a one-item rule's underline is not in it and is saved on its own
		// below.
		outState.putParcelableArrayList(EDITED_RULE, (ArrayList<? extends Parcelable>) polygonSymbolizers);
		outState.putInt(EDITED_RULE_POSITION, rulePosition);
		outState.putParcelable(SAVED_UNDERLINE_SYMBOLIZER, underlineSymbolizer);
		// Both styles are saved because NONE is only applied to the symbolizer on Save, so after a
		// restore the styles could not be worked out from the symbolizer alone.
		outState.putSerializable(SAVED_FILL_STYLE, mSelectedFillStyle);
		outState.putSerializable(SAVED_LINE_STYLE, mSelectedLineStyle);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_style_polygon_single);


        findViewById(R.id.bCancel).setOnClickListener(this);
        findViewById(R.id.bSave).setOnClickListener(this);
        
        polygonPreview = findViewById(R.id.style_line_preview);
        
        if(savedInstanceState != null) {
			// After a rotation or restart the saved state wins over the intent, so edits made so
			// far are kept.
			polygonSymbolizers = savedInstanceState.<PolygonSymbolizer>getParcelableArrayList(EDITED_RULE);
			rulePosition = savedInstanceState.getInt(EDITED_RULE_POSITION, -1);

	    } else {
			extras = getIntent().getExtras();
			// Both values come from the extras of the launching intent, read with the adapter's
			// keys.
			polygonSymbolizers = getIntent().getExtras().<PolygonSymbolizer>getParcelableArrayList(RulesLinesListAdapter.EDITED_RULE);
	        rulePosition = getIntent().getIntExtra(RulesLinesListAdapter.EDITED_RULE_POSITION, -1);
		}
		

		// Only one or two symbolizers are supported; an empty list or three or more ends onCreate
		// with this exception.
		if (polygonSymbolizers.isEmpty() || polygonSymbolizers.size() > 2) {
			throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
		}
		else if (polygonSymbolizers.size() == 1)
		{
			// With one item it is the main symbolizer, and a fresh underline with the same name
			// and scale bounds is made so DASHED_WITH_COLOR can be chosen; a saved underline
			// replaces it after a restore.
			this.polygonSymbolizer = polygonSymbolizers.get(0);
			
			//fill with needed values for [DASHED_WITH_COLOR] as if there were two
			this.underlineSymbolizer = new PolygonSymbolizer(polygonSymbolizer.getSldName(),polygonSymbolizer.getMinScale(),polygonSymbolizer.getMaxScale());
			if (savedInstanceState != null && savedInstanceState.getParcelable(SAVED_UNDERLINE_SYMBOLIZER) != null) {
				this.underlineSymbolizer = savedInstanceState.getParcelable(SAVED_UNDERLINE_SYMBOLIZER);
			}
		}
		else {
			// With two items the first is the underline and the second the main one, the same
			// order Save writes.
			underlineSymbolizer = polygonSymbolizers.get(0);
			polygonSymbolizer = polygonSymbolizers.get(1);
		}
		
		//find FillStyle
		if ( polygonSymbolizer.hasNoFill())
		{
			// The fill style comes from the main symbolizer: no fill gives NONE, a pattern fill
			// PATTERN, any other fill SOLID.
			mSelectedFillStyle = FillStyle.NONE;
		}
		else
		{
			if ( polygonSymbolizer.hasPatternFill()){
				mSelectedFillStyle = FillStyle.PATTERN;
			}
			else 
			{
				mSelectedFillStyle = FillStyle.SOLID;					
			}
		}
		
		//find StrokeStyle
		if ( polygonSymbolizer.hasNoStroke())
		{
			// The line style comes from the main stroke: none gives NONE, solid gives SOLID, and a
			// dashed stroke gives DASHED or DASHED_WITH_COLOR depending on the list size.
			mSelectedLineStyle = LineStyle.NONE;
		}
		else
		{
			if ( polygonSymbolizer.hasSolidStroke())
			{
				mSelectedLineStyle = LineStyle.SOLID;
			}
			else 
			{
				// A single symbolizer means a plain dashed stroke; two mean DASHED_WITH_COLOR.
				if (polygonSymbolizers.size() == 1){
					mSelectedLineStyle = LineStyle.DASHED;					
					// Re-applies the fixed 30/30 pattern, so any other dash array read from the
					// rule is replaced by it.
					makeLineDashed(polygonSymbolizer);
				}
				else {
					mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;					
					makeLineDashed(polygonSymbolizer);
				}
			}
		}
		
		// Restored styles override the ones worked out above; for example a fill the user set to
		// NONE still exists on the symbolizer and would otherwise be read as SOLID.
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_FILL_STYLE)) {
			mSelectedFillStyle = (FillStyle) savedInstanceState.getSerializable(SAVED_FILL_STYLE);
			mSelectedLineStyle = (LineStyle) savedInstanceState.getSerializable(SAVED_LINE_STYLE);
		}
		
		// Makes sure an underline exists before defaults are applied; the one-item branch above
		// has always set it.
		if (underlineSymbolizer == null)
		{
			underlineSymbolizer = new PolygonSymbolizer(polygonSymbolizer.getSldName(),polygonSymbolizer.getMinScale(),polygonSymbolizer.getMaxScale());
		}
		
		// Adds a blue fill and a black 3 px stroke only where they are missing, so every control
		// below has a fill and stroke paint to read; a NONE style is stored in the style fields,
		// not applied to the symbolizer, until Save.
		createDefaultFillAndStroke(polygonSymbolizer);
		// Must run after the defaults, because it copies the main stroke width into the underline.
		makeUnderlayDefault(underlineSymbolizer, polygonSymbolizer);

		// Both symbolizers go to the preview; the later changes are followed by
		// polygonPreview.invalidate() to redraw it.
		polygonPreview = findViewById(R.id.style_polygon_preview);
		polygonPreview.setPolygonSymbolizer(polygonSymbolizer);
		polygonPreview.setUnderlineSymbolizer(underlineSymbolizer);
		
		// The chooser gets one preview view per entry of AVAILABLE_SYMBOLS, and this activity
		// receives its option changes.
		OptionChooserView view = findViewById(R.id.fill_symbol_chooser);		
		view.setSymbolOptions(getSymbolOptions());
		view.setOnSymbolChangedListener(this);
		
		// The inner scroll holds the current option index, which makeFillPattern and updatePreview
		// use.
		fillPatternMark = view.findViewById(R.id.symbol_scroll);

		// stuff for fill
		fillStyleChooser = findViewById(R.id.style_fill_chooser);		
		fillColor = findViewById(R.id.style_fill_color);
		fillColor.setOnClickListener(this);
		
		fillColorView = findViewById(R.id.style_fill_color_view);

		strokeColor = findViewById(R.id.style_line_color);
		strokeColor.setOnClickListener(this);
		strokeColorView = findViewById(R.id.style_line_color_view);

		secondStrokeColor = findViewById(R.id.style_line_second_color);
		secondStrokeColor.setOnClickListener(this);
		secondStrokeColorView = findViewById(R.id.style_line_second_color_view);
		lineWidth = findViewById(R.id.style_line_width);
		mLineWidth = findViewById(R.id.style_line_width_bar);
		lineWidthInPx = findViewById(R.id.style_line_width_in_px);
		// The line width bar and the fill opacity bar share onProgressChanged, which tells them
		// apart by id.
		mLineWidth.setOnSeekBarChangeListener(this);
		
		fillAlpha = findViewById(R.id.style_fill_opacity);
		fillOpacityInProcent = findViewById(R.id.style_fill_opacity_in_percent);
		fillInvAlphaView = findViewById(R.id.style_fill_opacity_view);
		fillInvAlphaView.setOnSeekBarChangeListener(this);
		
        lineStyleNoneText = getString(R.string.style_line_none);
        lineStyleSolidText = getString(R.string.style_line_solid);
        lineStyleDashedText = getString(R.string.style_line_dashed);
        lineStyleDashedWithColorText = getString(R.string.style_line_dashed_with_color);
		
		mLineStyle = findViewById(R.id.style_line_style);
		// Entries are matched by their localized text in afterTextChanged, not by their position
		// in the adapter.
		mLineStyleAdapter = new ArrayAdapter<String>(this,	R.layout.dropdown_item, new ArrayList<String>());
		mLineStyleAdapter.add(lineStyleNoneText);
		mLineStyleAdapter.add(lineStyleSolidText);
		mLineStyleAdapter.add(lineStyleDashedText);
		mLineStyleAdapter.add(lineStyleDashedWithColorText);
		mLineStyle.setAdapter(mLineStyleAdapter);
		
        mFillStyleNone = getString(R.string.style_fill_none);
        mFillStyleSolid = getString(R.string.style_fill_solid);
        mFillStylePattern = getString(R.string.style_fill_pattern);
        
		mFillStyle = findViewById(R.id.style_fill_style);
		mFillStyleAdapter = new ArrayAdapter<String>(this,	R.layout.dropdown_item, new ArrayList<String>());
		mFillStyleAdapter.add(mFillStyleNone);
		mFillStyleAdapter.add(mFillStyleSolid);
		mFillStyleAdapter.add(mFillStylePattern);
		mFillStyle.setAdapter(mFillStyleAdapter);
		
		// Runs before the text watchers are added, so the setText calls in updateTextFields do not
		// trigger afterTextChanged, which would rebuild the fill or dashes and reset opacity.
		updatePreview();
		
		mLineStyle.addTextChangedListener(this);
		mFillStyle.addTextChangedListener(this);
		
	}

	// static SLD-like stuff for SolidStroke
	private void makeLineSolid(PolygonSymbolizer p){
		// Stores the dash array and then puts a matching DashPathEffect with phase 0 on the paint,
		// so the pattern starts at the start of the path.
		p.setStrokeDashArray(STYLER_SOLID_LINE);
		
		//update values over objects set or not set only by setStrokeDashArray
		p.getPolygonStrokePaint().setPathEffect(new DashPathEffect(STYLER_SOLID_LINE, 0));
	}

	// static SLD-like stuff for DashedStroke
	private void makeLineDashed(PolygonSymbolizer p){
		// Used for both dashed styles; the underline is never given this pattern.
		p.setStrokeDashArray(STYLER_DASHED_LINE);
		
		//update values over objects set or not set only by setStrokeDashArray
		p.getPolygonStrokePaint().setPathEffect(new DashPathEffect(STYLER_DASHED_LINE, 0));		
	}

	/**
	 * Only fills in parts that are missing; an existing fill or stroke is left as it is.
	 */
	private void createDefaultFillAndStroke(PolygonSymbolizer polygon){
		
		if (polygon.hasNoFill()) { // fill not defined, create from scratch
			Log.d(TAG, "Creating default fill");
			Fill fill = new Fill();
			fill.setFillColor(DEFAULT_FILL_COLOR);
			polygon.setFill(fill);
		}
		if (polygon.hasNoStroke()) { // stroke not defined, create from scratch
			Log.d(TAG, "Creating default stroke");
			Stroke stroke = new Stroke();
			stroke.setStrokeColor(DEFAULT_STROKE_COLOR);
			stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			polygon.setStroke(stroke);
		}
	}

	/**
	 * Always replaces the underline stroke. It keeps the underline's colour if it had a stroke,
	 * otherwise uses black, and always takes the main width; for example a red 2 px underline with
	 * a 5 px main stroke becomes red 5 px solid.
	 */
	private void makeUnderlayDefault(PolygonSymbolizer underlayPolygon, PolygonSymbolizer mainPolygon) {
		Stroke stroke = new Stroke();
		int color = DEFAULT_STROKE_COLOR;
		if (!underlayPolygon.hasNoStroke()) {
			color = underlayPolygon.getPolygonStrokePaint().getColor();
		}
		// The width is taken from the main symbolizer's paint, so the two strokes start out the
		// same width, as onProgressChanged later keeps them.
		stroke.setStrokeWidth(mainPolygon.getPolygonStrokePaint().getStrokeWidth());
		stroke.setStrokeColor(color);
		underlayPolygon.setStroke(stroke);
		makeLineSolid(underlayPolygon);
	}

	/**
	 * Built once for each activity instance and cached; each call returns the same list of views.
	 */
	private List<PolygonFillMarkPreview> getSymbolOptions() {
		if (symbolOptions == null) {
			symbolOptions = new ArrayList<PolygonFillMarkPreview>(AVAILABLE_SYMBOLS.length);
			for (ShapeSymbols symbol : AVAILABLE_SYMBOLS) {
				PolygonFillMarkPreview symbolView = new PolygonFillMarkPreview(
						this,
						symbol);
				symbolOptions.add(symbolView);
			}
		}
		return symbolOptions;
	}

	/**
	 * Copies the model into the controls: colours, opacity, width, pattern option, then visibility
	 * and dropdown text.
	 */
	private void updatePreview() {

		fillColorView.setBackgroundColor(polygonSymbolizer.getMainColorWithoutAlpha());
		strokeColorView.setBackgroundColor(polygonSymbolizer.getPolygonStrokePaint().getColor());
		// TODO how to tell color for fill and DashedWithColor line?
		secondStrokeColorView.setBackgroundColor(underlineSymbolizer.getPolygonStrokePaint().getColor());
		// The opacity bar holds 255 minus alpha, and the label is that divided by 2.55; alpha 128
		// gives progress 127 and a label of 50 percent. This call also fires onProgressChanged,
		// which writes the same alpha back.
		fillInvAlphaView.setProgress(255 - polygonSymbolizer.getPolygonFillPaint().getAlpha());
		fillOpacityInProcent.setText(String.valueOf((int) Math.round((255 - polygonSymbolizer.getPolygonFillPaint().getAlpha())/2.55))
				+ getResources().getString(R.string.layer_label_size_percent));
        // A 3 px stroke sets progress 2, which onProgressChanged turns back into 1 + 2 = 3.
        mLineWidth.setProgress((int) polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth() - 1);
        lineWidthInPx.setText( String.valueOf((int) polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth())
                                + getResources().getString(R.string.layer_label_size_px) );
		
        //checksymbol only for patternFill
        if(mSelectedFillStyle.equals(FillStyle.PATTERN))
        {
			// The stored pattern name is turned back into a ShapeSymbols value, and its position
			// in AVAILABLE_SYMBOLS selects the chooser option; with no stored name the chooser is
			// left as it is.
			String shape = polygonSymbolizer.getFillPatternType();

			if ( shape != null )
			{		    	
				ShapeSymbols symbol = ShapeSymbols.valueOf(shape);
				int index = getSymbolIndex(symbol);
		        fillPatternMark.setCurrentOptionIndex(index);
			}
        }
		
        // Visibility is updated before the dropdown text, and both also pass the current styles to
        // the preview.
        updateFillViewsVisibility();
        updateStrokeViewsVisibility();
        updateTextFields();
        
	}

	/**
	 * Maps each style to its localized dropdown label; once the watchers are attached, each
	 * setText here triggers afterTextChanged.
	 */
	private void updateTextFields() {
		//fill
		switch (mSelectedFillStyle)
		{
			case NONE:
				mFillStyle.setText(mFillStyleNone);
				break;
			case SOLID:
				mFillStyle.setText(mFillStyleSolid);
				break;
			case PATTERN:
				mFillStyle.setText(mFillStylePattern);
				break;
		}
		
		//line
		switch (mSelectedLineStyle)
		{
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
		}
		
	}
	
	/**
	 * NONE hides colour, pattern chooser and opacity. PATTERN shows the colour and pattern chooser
	 * but hides opacity, because makeFillPattern makes the fill opaque. SOLID shows the colour and
	 * opacity but hides the chooser.
	 */
	void updateFillViewsVisibility() {
		//fill
		if (FillStyle.NONE.equals(mSelectedFillStyle)) {
			fillColor.setVisibility(View.GONE);
			fillStyleChooser.setVisibility(View.GONE);
			fillAlpha.setVisibility(View.GONE);
		} else {
			fillColor.setVisibility(View.VISIBLE);
        	if (FillStyle.PATTERN.equals(mSelectedFillStyle)) {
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
	 * NONE hides all stroke controls, the other styles show colour and width, and only
	 * DASHED_WITH_COLOR also shows the second colour.
	 */
	void updateStrokeViewsVisibility() {
		
		//line
        if(LineStyle.NONE.equals(mSelectedLineStyle))
        {
        	strokeColor.setVisibility(View.GONE);
        	secondStrokeColor.setVisibility(View.GONE);
        	lineWidth.setVisibility(View.GONE);
        }
        else
        {        	
	        lineWidth.setVisibility(View.VISIBLE);
	        strokeColor.setVisibility(View.VISIBLE);
	        if(LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
	            secondStrokeColor.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	secondStrokeColor.setVisibility(View.GONE);
	        }
        }
        polygonPreview.setStrokeStyle(mSelectedLineStyle);
	}

	/**
	 * A symbol that is not in AVAILABLE_SYMBOLS falls back to index 0, so the first mark is
	 * selected.
	 */
	private int getSymbolIndex(ShapeSymbols symbol)
	{
		for (int i=0; i < AVAILABLE_SYMBOLS.length; i++)
		{
			if(AVAILABLE_SYMBOLS[i].equals(symbol))
			{
				return i;
			}
		}

		return 0;
	}
		
	/**
	 * Replaces any pattern fill with a plain fill in the main colour, including its alpha. The
	 * alpha byte becomes the opacity, so 0x80FF0000 gives opacity 128.
	 */
	private void makeFillSolid(PolygonSymbolizer p)
	{
		Fill fill = new Fill();
		int color = p.getMainColor();
		fill.setFillColor(color);
		fill.setFillOpacity(Color.alpha(color));
		// set fill as main architecture object
		p.setFill(fill);
	}

	/**
	 * Replaces the fill with a pattern of the mark currently chosen, drawn in the main colour at
	 * size 30 with a 3 px mark stroke.
	 */
	private void makeFillPattern(PolygonSymbolizer p) {
		Fill fill = new Fill();
		// Sets alpha to 255 first, so the colour read next and used for the mark stroke is opaque.
		p.setFillColorAlpha(255);
		int color = p.getMainColor();

		// The chooser index is read at the moment this method runs, through the same
		// AVAILABLE_SYMBOLS order as the chooser views.
		fill.setFillMark(AVAILABLE_SYMBOLS[fillPatternMark.getCurrentOptionIndex()].toString());
		fill.setGraphicsFillSize(DEFAULT_PATTERN_SIZE);
		fill.setFillMarkStrokeWidth(DEFAULT_STROKE_WIDTH);
		fill.setFillMarkStrokeColor(color);

		// set fill as main architecture object
		p.setFill(fill);
	}
	
	/**
	 * Dispatches on view id to three colour dialogs, Cancel and Save.
	 */
	@Override
	public void onClick(View v) {
		AmbilWarnaDialog dialog;
		
        if(v.getId() == R.id.style_fill_color)
        {
    		// The dialog opens on the fill colour without alpha, and the chosen colour is stored
    		// with the current alpha kept, so opacity set on the bar stays.
    		dialog = new AmbilWarnaDialog(this, polygonSymbolizer.getMainColorWithoutAlpha(), false, 
    				new AmbilWarnaDialog.OnAmbilWarnaListener() {
    					
    					@Override
    					public void onOk(AmbilWarnaDialog dialog, int color) {
    						fillColorView.setBackgroundColor(color);
    						polygonSymbolizer.setMainColorPreservingAlpha(color);
    						// refresh view
    						polygonPreview.invalidate();
    					}
    					
    					@Override
    					public void onCancel(AmbilWarnaDialog dialog) {

    					}
    				});
    		
    		dialog.show();
        }
        else if(v.getId() == R.id.style_line_color)
        {
    		// Changes only the main stroke, which is the dashed or solid line itself.
    		dialog = new AmbilWarnaDialog(this, polygonSymbolizer.getPolygonStrokePaint().getColor(), false, 
    				new AmbilWarnaDialog.OnAmbilWarnaListener() {
    					
    					@Override
    					public void onOk(AmbilWarnaDialog dialog, int color) {
    						strokeColorView.setBackgroundColor(color);
    						polygonSymbolizer.setStrokeColor(color);
    							
    						// refresh view
    						polygonPreview.invalidate();
    					}
    					
    					@Override
    					public void onCancel(AmbilWarnaDialog dialog) {

    					}
    				});
    		
    		dialog.show();
       }
        else if(v.getId() == R.id.style_line_second_color)
        {
    		// Changes the underline stroke, the second colour shown only for DASHED_WITH_COLOR.
    		dialog = new AmbilWarnaDialog(this, underlineSymbolizer.getPolygonStrokePaint().getColor(), false, 
    				new AmbilWarnaDialog.OnAmbilWarnaListener() {
    					
    					@Override
    					public void onOk(AmbilWarnaDialog dialog, int color) {
    						secondStrokeColorView.setBackgroundColor(color);
    						underlineSymbolizer.setStrokeColor(color);
    							
    						// refresh view
    						polygonPreview.invalidate();
    					}
    					
    					@Override
    					public void onCancel(AmbilWarnaDialog dialog) {

    					}
    				});
    		
    		dialog.show();
       }
        else if(v.getId() == R.id.bCancel)
        {
    	   	// Finishes without setting a result, so the caller gets the default RESULT_CANCELED
    	   	// and no edits are returned.
    	   	finish();
       }
        else if (v.getId() == R.id.bSave)
        {
			// The intent only carries result data back to the caller through setResult; it is not
			// started.
			Intent data = new Intent(LayerStyleSinglePolygonLayout.this, LayerStyleActivity.class);
			List<PolygonSymbolizer> newList = new ArrayList<PolygonSymbolizer>();
			// The underline goes first, matching how onCreate splits a two-item list; for any
			// other line style it is left out.
			if(LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle))
			{
				newList.add(underlineSymbolizer);
			}
			else if(LineStyle.NONE.equals(mSelectedLineStyle))
			{
				// NONE styles are applied only here, by removing the stroke or fill from the main
				// symbolizer itself.
				polygonSymbolizer.setStroke(null);
			}
			
            if(FillStyle.NONE.equals(mSelectedFillStyle)) {
            	polygonSymbolizer.setFill(null);
            }

            // The main symbolizer is always last, so the list has one item, or two with
            // DASHED_WITH_COLOR.
            newList.add(polygonSymbolizer);


			data.putParcelableArrayListExtra(RulesLinesListAdapter.EDITED_RULE, (ArrayList<PolygonSymbolizer>)newList);
			data.putExtra(RulesLinesListAdapter.EDITED_RULE_POSITION, rulePosition);
			setResult(Activity.RESULT_OK, data);
			finish();
        }
	}

	@Override
	public void onOptionChanged(int option) {
		// The option index maps into AVAILABLE_SYMBOLS in the same order as the chooser views, and
		// the preview animates to that mark.
		ShapeSymbols symbol = AVAILABLE_SYMBOLS[option];
		polygonPreview.animatedSetFillPattern(symbol);
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		// Both dropdowns share this watcher; the branch is picked by comparing the hash code of
		// the line field's text with that of the edited text, and the text is then matched against
		// the localized labels.
		if(mLineStyle.getText().hashCode() == s.hashCode())
		{
			String selected = s.toString();

			if(selected.equals(lineStyleSolidText))
			{
				mSelectedLineStyle = LineStyle.SOLID;
				makeLineSolid(polygonSymbolizer);
			}
			else if(selected.equals(lineStyleDashedText))
			{
				mSelectedLineStyle = LineStyle.DASHED;
				makeLineDashed(polygonSymbolizer);
			}
			else if(lineStyleNoneText.equals(selected))
			{
				// The stroke stays on the symbolizer, so picking another line style afterwards
				// brings back the previous colour and width.
				mSelectedLineStyle = LineStyle.NONE;
			}
			else if(lineStyleDashedWithColorText.equals(selected))
			{
				// Only the main stroke is dashed; the underline keeps the solid stroke set by
				// makeUnderlayDefault.
				mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
				makeLineDashed(polygonSymbolizer);
			}

			updateStrokeViewsVisibility();			
			
		}
		else if((mFillStyle.getText().hashCode() == s.hashCode()))
		{
			String selected = s.toString();
			
			if(selected.equals(mFillStyleNone))
			{
				// The fill stays on the symbolizer until Save, so switching back keeps its colour.
				mSelectedFillStyle = FillStyle.NONE;
			}
			else if(selected.equals(mFillStyleSolid))
			{
				mSelectedFillStyle = FillStyle.SOLID;
				makeFillSolid(polygonSymbolizer);
			}
			else if(selected.equals(mFillStylePattern))
			{
				mSelectedFillStyle = FillStyle.PATTERN;
				makeFillPattern(polygonSymbolizer);
				// Setting progress 0 triggers onProgressChanged whenever the value changes, which
				// writes alpha 255 - 0 = 255, matching the opaque colour set in makeFillPattern.
				fillInvAlphaView.setProgress(0);
			}
			
			updateFillViewsVisibility();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Width is 1 + progress. It goes to the paints used by the preview and to the stored
        // strokes of both symbolizers, so the main stroke and the underline stay the same width.
        if(seekBar.getId() == R.id.style_line_width_bar)
		{
			int minWidth = MIN_STROKE_WIDTH;
	    	int lineWidthValue = minWidth + progress;
	    	lineWidthInPx.setText(String.valueOf(lineWidthValue) + getResources().getString(R.string.layer_label_size_px));
	    	polygonSymbolizer.getPolygonStrokePaint().setStrokeWidth(lineWidthValue);
			underlineSymbolizer.getPolygonStrokePaint().setStrokeWidth(lineWidthValue);
	    	// The stored width is what Save returns; the paint writes above affect drawing only.
	    	polygonSymbolizer.setStrokeWidth(lineWidthValue);
			underlineSymbolizer.setStrokeWidth(lineWidthValue);
	    	// refresh view
	    	polygonPreview.invalidate();
		}
        else if(seekBar.getId() == R.id.style_fill_opacity_view)
        {
        	// Progress is 255 minus alpha; progress 51 shows 20 percent and sets alpha 204.
        	fillOpacityInProcent.setText(String.valueOf(Math.round(progress / 2.55)) + getResources().getString(R.string.layer_label_size_percent));
			polygonSymbolizer.setFillColorAlpha(255 - progress);
			// refresh view
			polygonPreview.invalidate();
        }

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
