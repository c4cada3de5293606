/*
 * Editor view for a raster layer style with two tabs: one sets opacity with a SeekBar over a
 * sample image, the other sets the visible scale range. The constructor reads the first rule and
 * its single raster symbolizer into the widgets. prepareStyledRule later writes the widget values
 * back into that same rule and returns the list it was given. The preview is a bundled sample
 * image, extracted in the background first when it is not yet on disk.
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
 * The SeekBar measures transparency: progress 0 means fully opaque and 100 fully transparent.
 */
public class LayerStyleRasterLayout extends StylerView implements SeekBar.OnSeekBarChangeListener {
    private Rule editedRule;
    private TabHost mTabHost;

    private SeekBar seekBar;
    private TextView opacityPercentLabel;

    /**
     * The only raster symbolizer of the edited rule; the constructor rejects rules that have none
     * or several.
     */
    private RasterSymbolizer rasterSymbolizer;

    private File previewImage;
    private Bitmap previewBitmap;

    /**
     * The caller's list; only its first rule is read and modified.
     */
    private ArrayList<Rule> mRules;

    private ArrayAdapter<String> mVisibilityStyleAdapterAbove;
    private ArrayAdapter<String> mVisibilityStyleAdapterUnder;

    private ClearableInstantAutoComplete visibilityAbove;
    private ClearableInstantAutoComplete visibilityUnder;

    public LayerStyleRasterLayout(Context context, ArrayList<Rule> rules) {
        super(context);

        // An empty list is not checked here; it fails at rules.get(0) with
        // IndexOutOfBoundsException.
        if (rules == null){
            throw new IllegalArgumentException("Null rule passed as argument");
        }
        mRules = rules;

        previewImage = new File(ExampleOrtoImagesHelper.getWmsExamplesPath(), "9.png");
        LayoutInflater.from(context).inflate(R.layout.layer_styler_raster, this);

        editedRule = rules.get(0);

        mTabHost = findViewById(android.R.id.tabhost);
        // TabHost needs setup() before addTab when it is inflated from a layout.
        mTabHost.setup();

        mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_style))
                .setIndicator(context.getString(R.string.styler_label_style))
                .setContent(R.id.layer_style_raster));

        mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_scale))
                .setIndicator(context.getString(R.string.styler_label_scale))
                .setContent(R.id.layer_style_scale));

        seekBar = findViewById(R.id.layer_style_raster_opacity);
        // The listener and the label are both in place before setProgress below, so the change
        // callback that call fires finds the label ready.
        seekBar.setOnSeekBarChangeListener(this);
        opacityPercentLabel = findViewById(R.id.layer_style_raster_opacity_percent);

        setScale(context);

        List<RasterSymbolizer> symbolizers = editedRule.getRasterSymbolizers();
        if (symbolizers.size()!=1){
            throw new IllegalArgumentException("Cannot edit rule");
        }
        this.rasterSymbolizer = symbolizers.get(0);

        // Maps symbolizer opacity 0..255 to a transparency percent with integer division, e.g.
        // opacity 128 gives 128*100/255 = 50 and so progress 50.
        seekBar.setProgress(100 - this.rasterSymbolizer.getOpacity() * 100 / 255);
        opacityPercentLabel.setText(seekBar.getProgress() + "%");

        // When the sample file exists the bitmap is decoded right away on the UI thread; otherwise
        // loadPreview prepares it first.
        if (previewImage.exists()) {
            ((ImageView) findViewById(R.id.style_raster_preview)).setImageBitmap(getPreviewBitmap());
            refreshPreview();
        } else {
            loadPreview();
        }
    }

    /**
     * Alpha follows the chosen opacity, e.g. progress 30 gives opacity 70 and alpha 0.7.
     */
    private void refreshPreview() {
        ((ImageView) findViewById(R.id.style_raster_preview)).setAlpha(getOpacity()/100f);
    }

    /**
     * Runs ExampleOrtoImagesHelper.prepare off the UI thread while a loading indicator shows. It
     * then hides the indicator and shows the decoded preview at the current opacity.
     */
    private void loadPreview() {
        (new AsyncTask<AssetManager, Void, Void>() {
            @Override
            protected void onPreExecute() {
                LayerStyleRasterLayout.this.findViewById(R.id.style_raster_preview_loading).setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(AssetManager... params) {
                ExampleOrtoImagesHelper.prepare(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                LayerStyleRasterLayout.this.findViewById(R.id.style_raster_preview_loading).setVisibility(View.GONE);
                ((ImageView) LayerStyleRasterLayout.this.findViewById(R.id.style_raster_preview)).setImageBitmap(getPreviewBitmap());
                refreshPreview();
            }
        }).execute(getContext().getAssets());
    }

    /**
     * Both scale fields get the same suggestions from R.array.scaleArray. A min scale of 0 or a
     * max scale of Float.MAX_VALUE means no limit and leaves that field empty.
     */
    private void setScale(Context context) {
        visibilityAbove = findViewById(R.id.layer_style_visibility_above);
        mVisibilityStyleAdapterAbove = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>());
        mVisibilityStyleAdapterAbove.addAll(context.getResources().getStringArray(R.array.scaleArray));
        visibilityAbove.setAdapter(mVisibilityStyleAdapterAbove);

        if(editedRule.getMinScale() != 0){
            // Locale.ENGLISH with "%.0f" gives a plain whole number such as 25000, which
            // Float.valueOf in prepareStyledRule can read back.
            visibilityAbove.setText(String.format(Locale.ENGLISH,"%.0f", editedRule.getMinScale()));
        }

        visibilityUnder = findViewById(R.id.layer_style_visibility_under);
        mVisibilityStyleAdapterUnder = new ArrayAdapter<>(context, R.layout.dropdown_item, new ArrayList<String>());
        mVisibilityStyleAdapterUnder.addAll(context.getResources().getStringArray(R.array.scaleArray));
        visibilityUnder.setAdapter(mVisibilityStyleAdapterUnder);

        if(editedRule.getMaxScale() != Float.MAX_VALUE){
            visibilityUnder.setText(String.format(Locale.ENGLISH,"%.0f", editedRule.getMaxScale()));
        }

    }

    @Override
    public ArrayList<Rule> prepareStyledRule() {
        // Converts back to 0..255, e.g. opacity 50 gives 255*50/100 = 127. Integer division on
        // both sides means a stored 128 comes back as 127.
        mRules.get(0).getRasterSymbolizers().get(0).setOpacity(255 * getOpacity() / 100);

        if(!visibilityAbove.getText().toString().isEmpty()) {
            // Float.valueOf throws NumberFormatException when the text is not a number.
            mRules.get(0).setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
        } else {
            // An empty field stores the no-limit value that setScale treats as unset.
            mRules.get(0).setMinScale(0f);
        }

        if(!visibilityUnder.getText().toString().isEmpty()) {
            mRules.get(0).setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
        } else {
            mRules.get(0).setMaxScale(Float.MAX_VALUE);
        }
        return mRules;
    }

    /**
     * The opacity percent is the inverse of the SeekBar's transparency.
     */
    private int getOpacity(){
        return 100 - seekBar.getProgress();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label shows the SeekBar progress, which is the transparency percent.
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
     * Decodes once at half width and height (inSampleSize 2, a quarter of the pixels) and caches
     * the result. A failed decode returns null and is retried on the next call.
     */
    private Bitmap getPreviewBitmap(){
        if (previewBitmap==null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            previewBitmap = BitmapFactory.decodeFile(previewImage.getAbsolutePath(), options);
        }
        return previewBitmap;
    }

    @Override
    public boolean hasPreparedStyledRule() {
        // Returns true, since prepareStyledRule always builds its result from the widgets.
        return true;
    }

    /**
     * No-op: this editor has no symbolizer adapter to refresh.
     */
    @Override
    public void updateAdapter(Context context, ArrayList<BaseSymbolizer> data, int mColumnIndex) {}
}
