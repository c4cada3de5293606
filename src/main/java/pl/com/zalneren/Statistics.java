/*
 * Summarises the current storage list as three text tables: the overall stock quantity total,
 * totals per assortment code, and totals per species-and-assortment pair. Rows are first summed
 * into hash maps, then copied into TreeMaps for display order. Assortment codes sort by the
 * leading-letter comparator. Pairs sort by ValueComparator, which looks each key up in the pair
 * map to compare species code, then assortment through that same comparator. Each table is built
 * as newline-joined strings so label and value TextViews line up row by row, with quantities
 * rounded to two decimals half-up.
 */
package pl.com.zalneren;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import pl.com.jalrovia.R;

public class Statistics extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistics);
		
		float sumMass = 0;
		
		Map<String,Float> mapMass = new HashMap<>();
		final ArrayList<StorageItem> storageList = new ArrayList<>();
		
		// Iterates a new list holding the items StorageList returns.
		storageList.addAll(StorageList.getStorageList());
		
		
		for (StorageItem row : storageList) 
		{
			sumMass += row.stock_qty;
			// The first row of a code stores its quantity and later rows add to it; rows W1 1.5
			// and W1 2.0 give W1 3.5.
			if(mapMass.containsKey(row.getAssortCd()))
			{
				float n = mapMass.get(row.getAssortCd());
				mapMass.put(row.getAssortCd(), n + row.getStockQty());
			}
			else
			{
				mapMass.put(row.getAssortCd(), row.getStockQty() );
			}
		}
		
		// Orders codes first by their leading letter in the sequence W, S, M, K, Z, then by the
		// rest of the code. Any other leading letter sorts after these, and two such differing
		// letters compare as whole codes. Empty codes fail on
		// charAt(0).
		final Comparator<String> assortOrder = new Comparator<String>(){
			
			@Override
			public int compare(String first, String second) 
			{
				int result = 0;
				if (first.charAt(0) == (second.charAt(0))){
					result = (first.substring(1).compareTo(second.substring(1)));}
				else if (first.charAt(0) == 'W') 
				{
					result =  -1;
				} 
				else if  (second.charAt(0) == 'W')
				{
				result =  1;
				}
				else if (first.charAt(0) == 'S') 
				{
					result =  -1;
				}
				else if  (second.charAt(0) == 'S') 
				{
				result =  1;
				}
				else if (first.charAt(0) == 'M') 
				{
					result =  -1;
				}
				else if  (second.charAt(0) == 'M') 
				{
				result =  1;
				}
				else if (first.charAt(0) == 'K') 
				{
					result =  -1;
				}
				else if  (second.charAt(0) == 'K') 
				{
				result =  1;
				}
				else if (first.charAt(0) == 'Z') 
				{
					result =  -1;
				}
				else if  (second.charAt(0) == 'Z') 
				{
				result =  1;
				}
				
				else
				{
				result = first.compareTo(second);
				}
				return result;
			}
		};
		// assortOrder returns 0 only for identical codes, so putAll keeps every assortment entry.
		TreeMap<String,Float>	sortedMapMass = new TreeMap<>(assortOrder);
		
		sortedMapMass.putAll(mapMass);
		
		// new BigDecimal(float) takes the float's exact binary value, while the per-entry values
		// below go through Float.toString first; 2.675f rounds to 2.67 this way but to 2.68 that
		// way.
		BigDecimal mass = new BigDecimal(sumMass).setScale(2, RoundingMode.HALF_UP);
		
		// Labels and values are built as parallel strings, one line per entry, so both TextViews
		// align.
		String assort = "";
		String assortMassText = "";
		for (Map.Entry<String, Float> entry : sortedMapMass.entrySet()) 
		{
			assort += entry.getKey() + "   " + "\n";

			BigDecimal roundedMass = new BigDecimal(Float.toString(entry.getValue())).setScale(2, RoundingMode.HALF_UP);
			String m3 = ' ' + getString(R.string.unit_m3);
			assortMassText += roundedMass + m3 + "\n";

		}
		((TextView)findViewById(R.id.tvStorageStatisticsMass)).setText(String.valueOf(mass));
		((TextView)findViewById(R.id.tvStorageStatisticsAssortMassLabels)).setText(assort);
		((TextView)findViewById(R.id.tvStorageStatisticsAssortMass)).setText(assortMassText);

		// Keyed by toString(), species and assortment joined by a tab; a repeated pair stores a
		// new object carrying the earlier total plus this row's quantity, e.g. 1.0 then 0.5 gives
		// 1.5.
		Map<String,SpeciesCdAndAssort> mapSpeciesAssort = new HashMap<>();

		for (StorageItem row : storageList)
		{
			SpeciesCdAndAssort speciesCdAndAssortCdMass = new SpeciesCdAndAssort(row.getSpeciesCd(),row.getAssortCd(), row.getStockQty());
			if (mapSpeciesAssort.containsKey(speciesCdAndAssortCdMass.toString())) {
				speciesCdAndAssortCdMass.setStockQty(mapSpeciesAssort.get(speciesCdAndAssortCdMass.toString()).getStockQty() + speciesCdAndAssortCdMass.getStockQty());
			}
			mapSpeciesAssort.put(speciesCdAndAssortCdMass.toString(), speciesCdAndAssortCdMass);
		}

		// ValueComparator resolves keys through mapSpeciesAssort, so only keys of that map may
		// enter sorted_map; putAll from it satisfies this.
		ValueComparator bvc = new ValueComparator(mapSpeciesAssort, assortOrder);

		TreeMap<String,SpeciesCdAndAssort> sorted_map = new TreeMap<>(bvc);

		sorted_map.putAll(mapSpeciesAssort);

		String speciesCd = "";
		String assortCd = "";
		String speciesAssortMassText = "";
		for (Map.Entry<String,SpeciesCdAndAssort> speciesCdAndAssort : sorted_map.entrySet())
		{
			speciesCd +=  speciesCdAndAssort.getValue().getSpeciesCd()+ "\n";
			assortCd += speciesCdAndAssort.getValue().getAssortCd() + "   " + "\n";
			BigDecimal roundedMass = new BigDecimal(Float.toString(speciesCdAndAssort.getValue().getStockQty())).setScale(2, RoundingMode.HALF_UP);
			String m3 = ' ' + getString(R.string.unit_m3);
			speciesAssortMassText += roundedMass + m3 + "\n";
		}

		TextView stSpeciesCd = findViewById(R.id.tvStorageStatisticsSpeciesCd);
		TextView tvAssort = findViewById(R.id.tvStorageStatisticsAssort);
		TextView tvMass = findViewById(R.id.tvStorageStatisticsSpeciesCdAndAssortCdMass);
		stSpeciesCd.setText(speciesCd);
		tvAssort.setText(assortCd);
		tvMass.setText(speciesAssortMassText);

	}

	/**
	 * Accumulator for one species-and-assortment pair; setStockQty carries the running total, and
	 * toString gives the map key.
	 */
	private class SpeciesCdAndAssort {

		String species_cd;
		String assort_cd;
		float stockQty;

		SpeciesCdAndAssort(String speciesCd, String assortCd, float stockQty) {
			this.species_cd    = speciesCd;
			this.assort_cd  = assortCd;
			this.stockQty = stockQty;
		}

		public String getSpeciesCd() {
			return species_cd;
		}

		public String getAssortCd() {
			return assort_cd;
		}

		public float getStockQty() {
			return stockQty;
		}

		public void setStockQty(float stockQty) {
			this.stockQty = stockQty;
		}

		public String toString(){
			return species_cd + "\t" + assort_cd;
		}
	}

	/**
	 * Orders keys of base by the species and assortment codes of their entries rather than by the
	 * key text.
	 */
	class ValueComparator implements Comparator<String> {

		Map<String,SpeciesCdAndAssort> base;
		Comparator<String> assortOrder;
		public ValueComparator(Map<String,SpeciesCdAndAssort> base, Comparator<String> assortOrder) {
			this.base = base;
			this.assortOrder = assortOrder;
		}

		// Note: this comparator imposes orderings that are inconsistent with equals.
		public int compare(String a, String b) {
			// Equal species codes fall back to the assortment order of the per-assortment totals.
			if (base.get(a).getSpeciesCd().compareTo(base.get(b).getSpeciesCd()) == 0 ) {
				return assortOrder.compare(base.get(a).getAssortCd(), base.get(b).getAssortCd());
			} else {
				// Species codes that differ are reduced to 1 or -1 by their natural String order.
				if ( base.get(a).getSpeciesCd().compareTo(base.get(b).getSpeciesCd()) > 0) {
					return  1;
				} else {
					return -1;
				}
			}
		}
	}
}
