/*
 * An Android screen for editing one point style rule, which holds one or two point symbolizers:
 * the main symbol and, optionally, a halo listed before it. The rule and its list position come
 * from the launching intent, or from saved state after recreation. The size bar, the two colour
 * pickers and the symbol picker all change the shared pointSymbolizer and haloSymbolizer objects
 * in place and redraw the preview. The haloSet flag decides whether the halo is shown and whether
 * getCurrentSymbolizers puts it in the list that Save returns to the caller.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesPointsListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.FontPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePointPreview;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer.Marks;

import yuku.ambilwarna.AmbilWarnaDialog;

public class LayerStyleSinglePointLayout extends TaxusOrmLiteActivity<MetaDatabaseHelper>
implements OnClickListener, OnCheckedChangeListener
{
	protected void attachBaseContext(Context newBase) {
		// The context handed to the superclass is the one LocaleManager.updateResources returns,
		// so the strings looked up later, such as the px suffix, come from it.
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	/**
	 * Pixels added to the symbol size to get the halo size for marks. A size 12 mark gets a 20 px
	 * halo.
	 */
	private final static int DEFAULT_HALO_SIZE = 8;
	private static final Marks[] AVAILABLE_SYMBOLS = {
		Marks.SQUARE,
		Marks.CIRCLE_WITH_FILL,
		Marks.CROSS,
		Marks.TRIANGLE,
		Marks.X,
		Marks.STAR
		};
	private SeekBar symbolSize;
	private TextView symbolSizeInPixels;
	private FontPreview fontPreview;
	private PointSymbolizer pointSymbolizer;
	private CheckBox haloToggle;
	private StylePointPreview pointPreview;
	private PointSymbolizer haloSymbolizer;
	private View haloColorView;
	private View symbolColorView;
	/**
	 * True while the halo toggle is checked. Only then is the halo shown and included in saved or
	 * returned rules.
	 */
	private boolean haloSet = false;
	public static  String EDITED_RULE = "edited_rule";
	Bundle extras;
	List<PointSymbolizer> pointSymbolizers = null;
	public static String EDITED_RULE_POSITION = "edited_rule_position";
	/**
	 * Stays -1 when neither the intent nor the saved state carries a position. It is handed back
	 * unchanged on Save.
	 */
	int rulePosition = -1;

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The current rule is stored in the same halo-first order that Save returns.
		outState.putParcelableArrayList(EDITED_RULE, getCurrentSymbolizers());
		outState.putInt(EDITED_RULE_POSITION, rulePosition);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_style_point_single);

		findViewById(R.id.bCancel).setOnClickListener(this);
		findViewById(R.id.bSave).setOnClickListener(this);
		
		pointPreview = findViewById(R.id.point_symbol_preview);

		if( savedInstanceState != null ){
			pointSymbolizers = savedInstanceState.getParcelableArrayList( EDITED_RULE );
			rulePosition =  savedInstanceState.getInt(EDITED_RULE_POSITION, -1);
		} else {
			extras = getIntent().getExtras();
			pointSymbolizers = getIntent().getExtras().getParcelableArrayList(EDITED_RULE);
			rulePosition = getIntent().getIntExtra(EDITED_RULE_POSITION, -1);
		}
		
		// Only rules of one symbol, or of a halo plus a symbol, can be edited here. Any other
		// count stops the screen during creation.
		if(pointSymbolizers.isEmpty() || pointSymbolizers.size() > 2){
			throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
		}

		haloToggle = findViewById(R.id.halo_toggle);
		haloToggle.setOnCheckedChangeListener(this);
		// A single symbolizer means no halo yet; with two, the first one is the halo
		if(pointSymbolizers.size() == 1 )
		{
			pointSymbolizer = pointSymbolizers.get(0);
			// A fresh halo takes the symbol's SLD name and scale range, so it belongs to the same
			// rule if the user turns it on.
			haloSymbolizer = new PointSymbolizer(pointSymbolizer.getSldName(), pointSymbolizer.getMinScale(), pointSymbolizer.getMaxScale());
			haloSet = false;
		}
		else
		{
			haloSymbolizer = pointSymbolizers.get(0);
			pointSymbolizer = pointSymbolizers.get(1);
			haloSet = true;
		}
				
		// This runs for loaded halos too, so an existing halo's size and style are always reset to
		// follow the symbol.
		makeHaloSymbolizerDefault(haloSymbolizer, pointSymbolizer);
		pointPreview.setPointSymbolizer(pointSymbolizer);
		fontPreview = findViewById(R.id.symbol_select_btn);
		pointPreview.setHaloSymbolizer(haloSymbolizer);
		findViewById(R.id.symbol_select_btn).setOnClickListener(this); 

		
		pointPreview = findViewById(R.id.point_symbol_preview);
		pointPreview.setPointSymbolizer(pointSymbolizer);
		fontPreview.setPointSymbolizer(pointSymbolizer);
		pointPreview.setHaloSymbolizer(haloSymbolizer);
		
		findViewById(R.id.style_label_color).setOnClickListener(this);
		symbolColorView = findViewById(R.id.style_label_color_view);
		symbolSizeInPixels=findViewById(R.id.style_label_size_bar_in_px);
		symbolSize=findViewById(R.id.style_label_size_bar);

		symbolSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar){}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
			    // Progress is the size in pixels. For example, progress 10 shows "10" followed by
			    // the px suffix and sets a 10 px symbol.
			    symbolSizeInPixels.setText( String.valueOf(progress)
   					+ LayerStyleSinglePointLayout.this.getResources().getString(
					R.string.layer_label_size_px));
			    pointSymbolizer.setPointSize(progress, null);
			    // The halo follows the symbol at a fixed offset. Progress 10 gives an 18 px halo
			    // for a mark and a 14 px halo for a font glyph.
			    haloSymbolizer.setPointSize(progress + getDefaultHaloSize(), null);
			    pointPreview.invalidate();
			}
		});

		
		
		haloToggle = findViewById(R.id.halo_toggle);
		haloToggle.setOnCheckedChangeListener(this);
		findViewById(R.id.halo_color_frame).setOnClickListener(this);
		haloColorView = findViewById(R.id.halo_color);
		// The listeners are attached before this call, so the seek bar and toggle changes it makes
		// also run their handlers.
		updatePreview();
	}
	
	// Font symbols get a thinner halo than marks
	private int getDefaultHaloSize(){
		if( pointSymbolizer != null && pointSymbolizer.getFontPaint() != null)
			return 4;
		return DEFAULT_HALO_SIZE;
	}
	
	/**
	 * The halo copies the symbol's style and is drawn larger by the offset that getDefaultHaloSize
	 * picks at the time of the call.
	 */
	private void makeHaloSymbolizerDefault(PointSymbolizer haloSymbolizer, PointSymbolizer pointSymbolizer) {
		haloSymbolizer.setPointSize(pointSymbolizer.getPointSize() + getDefaultHaloSize(), null);		 
		haloSymbolizer.setPointStyle(pointSymbolizer.getPointStyle());
	}

	private int getSymbolIndex(Marks marks)
	{
		// A linear search over the fixed mark list.
		for (int i = 0; i < AVAILABLE_SYMBOLS.length; i++)
			if (AVAILABLE_SYMBOLS[i].equals(marks))
				return i;
		// Marks not in the list fall back to index 0, the first mark.
		return 0;
	}

	private void updatePreview() {
		symbolColorView.setBackgroundColor(pointSymbolizer.getPointPaint().getColor());
		haloColorView.setBackgroundColor(haloSymbolizer.getPointPaint().getColor());
		// The float size is cut to an int for the bar. If the value differs, the bar's listener
		// runs and recomputes the halo size from it.
		symbolSize.setProgress((int) pointSymbolizer.getPointSize());
		symbolSizeInPixels.setText(((int) pointSymbolizer.getPointSize())
				+ this.getResources().getString(
						R.string.layer_label_size_px));
		if(haloSet){
			// If the checked state changes, onCheckedChanged also runs and sets the same
			// visibility and preview state.
			haloToggle.setChecked(true);
			pointPreview.setHalo(true);
			findViewById(R.id.halo_color_frame).setVisibility(View.VISIBLE);
		} else {
			haloToggle.setChecked(false);
			pointPreview.setHalo(false);
			findViewById(R.id.halo_color_frame).setVisibility(View.GONE);
		}
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			haloSet = true;
			findViewById(R.id.halo_color_frame).setVisibility(View.VISIBLE);
			pointPreview.setHalo(true);
			return;
		}
		// Unchecking only hides the halo. Its colour and size stay on the object, so checking
		// again brings them back, while Save leaves it out.
		haloSet = false;
		findViewById(R.id.halo_color_frame).setVisibility(View.GONE);
		pointPreview.setHalo(false);
	}	

	public void onClick(View v) {
		if (v.getId() == R.id.style_label_color) {
			// The picker opens with the current colour. Cancel leaves everything untouched, and OK
			// changes the shared symbolizer in place.
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, pointSymbolizer.getPointPaint().getColor(),
					false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
    	            @Override
    	            public void onCancel(AmbilWarnaDialog dialog) {}
    	            @Override
    	            public void onOk(AmbilWarnaDialog dialog, int color) {
    	            	pointSymbolizer.setPointColor(color);
    	            	symbolColorView.setBackgroundColor(color);
    	            	pointPreview.invalidate();
    	            }
    	        });
    		dialog.show();
		}
		else if (v.getId() == R.id.halo_color_frame) {
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, haloSymbolizer.getPointPaint().getColor(),
					false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
    	            @Override
    	            public void onCancel(AmbilWarnaDialog dialog) {}
    	            @Override
    	            public void onOk(AmbilWarnaDialog dialog, int color) {
    	            	haloSymbolizer.setPointColor(color);
    	            	haloColorView.setBackgroundColor(color);
    	            	pointPreview.invalidate();
    	            }
    	        });
    		dialog.show();
		} else if (v.getId() == R.id.bCancel) {
			finish();
		} else if (v.getId() == R.id.bSave) {
			Intent intent = new Intent(this, LayerStyleActivity.class);
			// The list is halo first, then symbol, which is the same order onCreate reads back.
			intent.putParcelableArrayListExtra(RulesPointsListAdapter.EDITED_RULE, getCurrentSymbolizers());
			intent.putExtra(RulesPointsListAdapter.EDITED_RULE_POSITION, rulePosition);
			setResult(RESULT_OK, intent);
			finish(); 
		} else if (v.getId() == R.id.symbol_select_btn) {
			Intent intent = new Intent(LayerStyleSinglePointLayout.this, SymbolPickerActivity.class);
			if (pointSymbolizer.getPointFontName() != null) {
				intent.putExtra("currentFont", pointSymbolizer.getPointFontName());
			}
			// The same request code is checked in onActivityResult to pick up the chosen symbol.
			startActivityForResult(intent, 48266);
		}
	}
	
	/**
	 * Builds a new list on each call, holding the halo first (only when haloSet) and then the
	 * symbol. It holds one or two entries.
	 */
	private ArrayList<PointSymbolizer> getCurrentSymbolizers()
	{
		ArrayList<PointSymbolizer> symbolizers = new ArrayList<PointSymbolizer>();
		if(haloSet)
			symbolizers.add(haloSymbolizer);
		symbolizers.add(pointSymbolizer);
		return symbolizers;
	}
	
	public void onSymbolChanged(SymbolSelectedEvent symbolSelectedEvent, MetaDatabaseHelper dbHelper) {

		// Font glyphs are loaded through the database helper. Any other type is treated as a mark.
		// Both the large preview and the picker button are updated.
		if(SymbolSelectedEvent.SymbolType.FONT.equals(symbolSelectedEvent.getType())) {
			pointPreview.animatedSetFontGlyph(dbHelper, symbolSelectedEvent.getFont(), symbolSelectedEvent.getFontGlyphId());
			fontPreview.animatedSetFontGlyph(dbHelper, symbolSelectedEvent.getFont(), symbolSelectedEvent.getFontGlyphId());
		} else {
			pointPreview.animatedSetMark(symbolSelectedEvent.getMark());
			fontPreview.animatedSetMark(symbolSelectedEvent.getMark());
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Results for other requests, or cancelled picks, go only to the superclass. A result
		// without a selectedSymbol extra is ignored.
		if (requestCode == 48266 && resultCode == RESULT_OK)
		{
			SymbolSelectedEvent symbolSelectedEvent = (SymbolSelectedEvent) data.getParcelableExtra("selectedSymbol");
			if(symbolSelectedEvent != null) {
				onSymbolChanged(symbolSelectedEvent, getHelper());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
