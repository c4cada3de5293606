/*
 * Holds the map's current selection state: one RecordSelectionInfo plus three lists of
 * custom-layer selections, split into points, polygons and lines. State changes call the single
 * OnSelectionChangeListener, if one is set. The add methods do not notify, so callers add a batch
 * and then call customSelectionRecordInfoAdded once. createPolygonSymbolizer supplies the fixed
 * style used to draw the selection.
 */
package pl.com.norveno.android.geo;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.CustomSelectionRecordInfo;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class SelectionLayerManager {
	private static final String TAG = "SelectionLayerManager";
	
	/**
	 * Stroke width, colour and fill opacity used only by createPolygonSymbolizer.
	 */
	private static final float SELECTION_LINE_WIDTH = 2.0F;
	private static final String SELECTION_COLOR = "#FFB020"; 
	private static final int SELECTION_FILL_OPACITY = 32;

	private RecordSelectionInfo selectionInfo;
	/**
	 * The lists start empty; getters return these same list objects, so callers see and can change
	 * live state.
	 */
	private List <CustomSelectionRecordInfo> customSelectionRecordInfoPoints = new ArrayList<CustomSelectionRecordInfo>();
	private List <CustomSelectionRecordInfo> customSelectionRecordInfoPolys = new ArrayList<CustomSelectionRecordInfo>();
	private List <CustomSelectionRecordInfo> customSelectionRecordInfoLines = new ArrayList<CustomSelectionRecordInfo>();
	
	private OnSelectionChangeListener onSelectionChangeListener = null;
	/**
	 * Notifies only when a selection actually existed, so clearing an empty selection is silent.
	 */
	public void clearSelection() {
		if (selectionInfo != null){
			selectionInfo = null;
			raiseOnSelectionChange();
		}
	}
	
	public void clearCustomLayerSelection()
	{
		clearCustomLayerSelection(false);
	}
	
	/**
	 * Does nothing when all three lists are already empty. Otherwise it swaps in new lists, so
	 * lists obtained earlier from the getters keep their old items. bSilent true skips the
	 * notification.
	 */
	public void clearCustomLayerSelection(boolean bSilent){
		
		if (!isSelectedCustomLayerEmpty()){
			customSelectionRecordInfoLines = new ArrayList<CustomSelectionRecordInfo>();
			customSelectionRecordInfoPoints = new ArrayList<CustomSelectionRecordInfo>();
			customSelectionRecordInfoPolys = new ArrayList<CustomSelectionRecordInfo>();
			if (!bSilent)
				raiseOnSelectionChange();
		}
	}

	public MapExtent getSelectionExtent() {
		if (selectionInfo != null) {
			return LayerUtils.getSelectionExtent(this.selectionInfo);
		} else {
			return null;
		}
	}

	public OnSelectionChangeListener getOnSelectionChangeListener() {
		return onSelectionChangeListener;
	}
	
	public boolean isSelectionEmpty() {
		return selectionInfo == null;
	}
	/*W przypadku gdy nic nie zaznaczamy zostanie zwrocone ze selekcja jest pusta*/
	public boolean isSelectedCustomLayerEmpty(){
		return customSelectionRecordInfoLines.isEmpty() && 
				customSelectionRecordInfoPoints.isEmpty() && 
				customSelectionRecordInfoPolys.isEmpty();
	}	

	public void setOnSelectionChangeListener(OnSelectionChangeListener onSelectionChangeListener) {
		this.onSelectionChangeListener = onSelectionChangeListener;
	}

	public RecordSelectionInfo getSelectionInfo() {
		return selectionInfo;
	}
		
	public void addCustomSelectionRecordInfoPoints (CustomSelectionRecordInfo customSelRecInfo) {
		// Recreates the list if it has become null, then appends; duplicates are not filtered.
		if (customSelectionRecordInfoPoints == null)
		{
			customSelectionRecordInfoPoints = new ArrayList<CustomSelectionRecordInfo>();
		}
		customSelectionRecordInfoPoints.add(customSelRecInfo);
	}
	
	public void addCustomSelectionRecordInfoPolys (CustomSelectionRecordInfo customSelRecInfo) {
		if (customSelectionRecordInfoPolys == null)
		{
			customSelectionRecordInfoPolys = new ArrayList<CustomSelectionRecordInfo>();
		}
		customSelectionRecordInfoPolys.add(customSelRecInfo);
	}
	
	public void addCustomSelectionRecordInfoLines (CustomSelectionRecordInfo customSelRecInfo) {
		if (customSelectionRecordInfoLines == null)
		{
			customSelectionRecordInfoLines = new ArrayList<CustomSelectionRecordInfo>();
		}
		customSelectionRecordInfoLines.add(customSelRecInfo);
	}
	
	//osobno na cala selekcje
	public void customSelectionRecordInfoAdded()
	{
		raiseOnSelectionChange();
	}
	
	public List <CustomSelectionRecordInfo> getCustomSelectionRecordInfoPoints() {
		return customSelectionRecordInfoPoints;
	}
	
	public List <CustomSelectionRecordInfo> getCustomSelectionRecordInfoPolys() {
		return customSelectionRecordInfoPolys;
	}
	
	public List <CustomSelectionRecordInfo> getCustomSelectionRecordInfoLines() {
		return customSelectionRecordInfoLines;
	}

	public void setRecordSelection(long selectionId) {
		// Takes the service's current selection; selectionId only appears in the error log. A null
		// result logs an error and leaves the existing selection and listener untouched.
		RecordSelectionInfo selection = RecordSelectionServiceFactory.getInstance().getService().getSelection();
		if (selection == null){
			Log.e(TAG, String.format("Unexpected null result on selection id=%d.", selectionId));
		} else {
			selectionInfo = selection;
			raiseOnSelectionChange();
		}
	}
	
	public void setSelection(RecordSelectionInfo recordSelectionInfo) {
		setSelection(recordSelectionInfo, true);
	}

	/**
	 * Stores any value, including null, and notifies only when refreshLayer is true.
	 */
	public void setSelection(RecordSelectionInfo recordSelectionInfo, boolean refreshLayer) {
		this.selectionInfo = recordSelectionInfo;
		if (refreshLayer) {
			raiseOnSelectionChange();
		}
	}

	public PolygonSymbolizer createPolygonSymbolizer() {
		PolygonSymbolizer ps = new PolygonSymbolizer(null, 0f, Float.MAX_VALUE);
		// Fill and stroke share one colour; the fill uses the low opacity constant so selected
		// shapes stay visible beneath it.
		Fill fill = new Fill();
		fill.setFillColor(SELECTION_COLOR);
		fill.setFillOpacity(SELECTION_FILL_OPACITY);
		ps.setFill(fill);
		Stroke stroke = new Stroke();
		stroke.setStrokeWidth(SELECTION_LINE_WIDTH);
		stroke.setStrokeColor(SELECTION_COLOR);
		ps.setStroke(stroke);
		return ps;
	}

	private void raiseOnSelectionChange() {
		// With no listener registered, changes happen without notification.
		if (onSelectionChangeListener != null) {
			onSelectionChangeListener.onSelectionChange(this);
		}
	}

	public interface OnSelectionChangeListener {
		void onSelectionChange(SelectionLayerManager manager);
	}

}
