/*
 * Editor view for a WMS layer style with two tabs: opacity, set by a SeekBar over a sample image,
 * and the visible scale range. The constructor loads the first rule and its single raster
 * symbolizer into the widgets. prepareStyledRule copies the widget values back into that same rule
 * and returns the caller's list. The sample preview is decoded from disk, or extracted in the
 * background first if the file is missing.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ExampleOrtoImagesHelper;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.RasterSymbolizer;
import pl.com.norveno.android.sld.Rule;

/**
 * The SeekBar holds transparency rather than opacity: progress 0 is fully opaque and 100 fully
 * transparent.
 */
public class LayerStyleWmsLayout extends StylerView implements SeekBar.OnSeekBarChangeListener {
    private Rule editedRule;
    private TabHost mTabHost;

    private SeekBar seekBar;
    private TextView opacityPercentLabel;

    /**
     * The single raster symbolizer of the edited rule; any other count makes the constructor
     * throw.
     */
    private RasterSymbolizer rasterSymbolizer;

    private File previewImage;
    private Bitmap previewBitmap;

    /**
     * The list passed in by the caller; only element 0 is read and changed.
     */
    private ArrayList<Rule> mRules;

    private ArrayAdapter<String> mVisibilityStyleAdapterAbove;
    private ArrayAdapter<String> mVisibilityStyleAdapterUnder;

    private ClearableInstantAutoComplete visibilityAbove;
    private ClearableInstantAutoComplete visibilityUnder;

    public LayerStyleWmsLayout(Context context, ArrayList<Rule> rules) {
        super(context);

        // An empty list passes this check and then throws IndexOutOfBoundsException at
        // rules.get(0).
        if (rules == null) {
            throw new IllegalArgumentException("Null rule passed as argument");
        }
        mRules = rules;

        previewImage = new File(ExampleOrtoImagesHelper.getWmsExamplesPath(), "9.png");
        LayoutInflater.from(context).inflate(R.layout.layer_styler_wms, this);

        editedRule = rules.get(0);

        mTabHost = findViewById(android.R.id.tabhost);
        // A TabHost inflated from XML must have setup() called before tabs are added.
        mTabHost.setup();

        mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_style))
                .setIndicator(context.getString(R.string.styler_label_style))
                .setContent(R.id.layer_style_wms));

        mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_scale))
                .setIndicator(context.getString(R.string.styler_label_scale))
                .setContent(R.id.layer_style_scale));

        seekBar = findViewById(R.id.layer_style_wms_opacity);
        // The label is assigned before setProgress below, so the onProgressChanged call that
        // setProgress triggers can update it.
        seekBar.setOnSeekBarChangeListener(this);
        opacityPercentLabel = findViewById(R.id.layer_style_wms_opacity_percent);

        setScale(context);

        List<RasterSymbolizer> symbolizers = editedRule.getRasterSymbolizers();
        if (symbolizers.size() != 1) throw new IllegalArgumentException("Cannot edit rule");
        this.rasterSymbolizer = symbolizers.get(0);

        // Turns 0..255 opacity into a transparency percent with integer division, e.g. opacity 255
        // gives 100 - 100 = 0 and opacity 64 gives 100 - 25 = 75.
        seekBar.setProgress(100 - this.rasterSymbolizer.getOpacity() * 100 / 255);
        opacityPercentLabel.setText(seekBar.getProgress() + "%");

        // If the sample exists it is decoded immediately on the UI thread; otherwise loadPreview
        // extracts it first.
        if (previewImage.exists()) {
            ((ImageView) findViewById(R.id.style_raster_preview)).setImageBitmap(getPreviewBitmap());
            refreshPreview();
        } else {
            loadPreview();
        }
    }

    /**
     * View alpha equals opacity/100, e.g. progress 40 gives opacity 60 and alpha 0.6.
     */
    private void refreshPreview() {
        ((ImageView) findViewById(R.id.style_raster_preview)).setAlpha(getOpacity() / 100f);
    }

    /**
     * Shows a loading indicator, runs ExampleOrtoImagesHelper.prepare on a background thread, then
     * on the UI thread hides the indicator and shows the preview at the current opacity.
     */
    private void loadPreview() {
        (new AsyncTask<AssetManager, Void, Void>() {
            @Override
            protected void onPreExecute() {
                LayerStyleWmsLayout.this.findViewById(R.id.style_raster_preview_loading).setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(AssetManager... params) {
                ExampleOrtoImagesHelper.prepare(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                LayerStyleWmsLayout.this.findViewById(R.id.style_raster_preview_loading).setVisibility(View.GONE);
                ((ImageView) LayerStyleWmsLayout.this.findViewById(R.id.style_raster_preview)).setImageBitmap(getPreviewBitmap());
                refreshPreview();
            }
        }).execute(getContext().getAssets());
    }

    /**
     * Fills both scale fields with suggestions from R.array.scaleArray. A min scale of 0 and a max
     * scale of Float.MAX_VALUE stand for no limit and leave the field blank.
     */
    private void setScale(Context context) {
        visibilityAbove = findViewById(R.id.layer_style_visibility_above);
        mVisibilityStyleAdapterAbove = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>());
        mVisibilityStyleAdapterAbove.addAll(context.getResources().getStringArray(R.array.scaleArray));
        visibilityAbove.setAdapter(mVisibilityStyleAdapterAbove);

        if (editedRule.getMinScale() != 0) {
            // "%.0f" in Locale.ENGLISH prints a whole number without separators, e.g. 10000, so
            // Float.valueOf can parse it back later.
            visibilityAbove.setText(String.format(Locale.ENGLISH, "%.0f", editedRule.getMinScale()));
        }

        visibilityUnder = findViewById(R.id.layer_style_visibility_under);
        mVisibilityStyleAdapterUnder = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<String>());
        mVisibilityStyleAdapterUnder.addAll(context.getResources().getStringArray(R.array.scaleArray));
        visibilityUnder.setAdapter(mVisibilityStyleAdapterUnder);

        if (editedRule.getMaxScale() != Float.MAX_VALUE) {
            visibilityUnder.setText(String.format(Locale.ENGLISH, "%.0f", editedRule.getMaxScale()));
        }

    }

    @Override
    public ArrayList<Rule> prepareStyledRule() {
        // Back to 0..255 with integer division, e.g. opacity 25 gives 255*25/100 = 63, so a stored
        // 64 is saved as 63.
        mRules.get(0).getRasterSymbolizers().get(0).setOpacity(255 * getOpacity() / 100);

        if (!visibilityAbove.getText().toString().isEmpty()) {
            // Float.valueOf throws NumberFormatException for text that is not a number.
            mRules.get(0).setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
        } else {
            // A blank field writes the no-limit value that setScale leaves blank.
            mRules.get(0).setMinScale(0f);
        }

        if (!visibilityUnder.getText().toString().isEmpty()) {
            mRules.get(0).setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
        } else {
            mRules.get(0).setMaxScale(Float.MAX_VALUE);
        }
        return mRules;
    }

    /**
     * The opacity percent is 100 minus the transparency shown on the SeekBar.
     */
    private int getOpacity() {
        return 100 - seekBar.getProgress();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label displays the progress value, which is the transparency percent.
        opacityPercentLabel.setText(seekBar.getProgress() + "%");
        refreshPreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Lazily decoded at half width and height (inSampleSize 2) and kept for reuse. A null result
     * from a failed decode is retried on the next call.
     */
    private Bitmap getPreviewBitmap() {
        if (previewBitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            previewBitmap = BitmapFactory.decodeFile(previewImage.getAbsolutePath(), options);
        }
        return previewBitmap;
    }

    @Override
    public boolean hasPreparedStyledRule() {
        // Returns true, since prepareStyledRule always returns the updated list.
        return true;
    }

    /**
     * No-op: this editor keeps no symbolizer adapter.
     */
    @Override
    public void updateAdapter(Context context, ArrayList<BaseSymbolizer> data, int mColumnIndex) {
    }
}
