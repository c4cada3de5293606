package pl.com.norveno.android.geo;

import android.graphics.Canvas;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.BaseSymbolizer;

/**
 * Kolekcja warstw jednostek map czaso-przestrzennych ({@link TemporalMapLayer}).
 */
public class TemporalMapLayerCollection implements Recyclable
{
	private final ArrayList<TemporalMapLayer> layers;

	private final MapComponent mapComponent;
	private final LayerOnChangeListener layerOnChangeListener;

	/**
	 * Null until the first map change; the first SRID only records the schema, later ones trigger
	 * reprojection.
	 */
	private Integer mapSrid;

	private boolean recycled = false;
	private final MapComponent.OnMapChangeListener mapSchemaChangeListener = new MapComponent.OnMapChangeListener()
	{
		@Override
		public void onMapChange (int newSrid)
		{
			// Repeated notifications with the same SRID are ignored so geometry is never
			// transformed twice.
			if (NumberUtils.equals(mapSrid, newSrid) == false)
				setMapSrid(newSrid);
		}
	};

	public TemporalMapLayerCollection (MapComponent mapComponent)
	{
		if (mapComponent == null)
			throw new IllegalArgumentException("Map component cannot be a null reference.");

		this.layerOnChangeListener = new LayerOnChangeListener();
		this.layers = new ArrayList<TemporalMapLayer>();

		this.mapComponent = mapComponent;
		this.mapSrid = null;

		// Registration lasts until recycle(); without that call the component keeps this
		// collection reachable.
		this.mapComponent.registerOnMapChangeListener(mapSchemaChangeListener);
	}

	public <G extends Geometry, T> MemoryMapLayer<G, T> addMemoryLayer (GeometryType geometryType, BaseSymbolizer symbolizer)
	{
		MemoryMapLayer<G, T> result = new MemoryMapLayer<G,T>(geometryType, symbolizer);
		addLayer(result);
		return result;
	}

	/**
	 * Dodaje warstwę do kolekcji.
	 * @param layer Dodawana warstwa.
	 * @return Indeks dodanej warstwy w kolekcji.
	 */
	public int addLayer (TemporalMapLayer layer)
	{
		// The returned index is valid only until a layer is removed, since removal shifts later
		// indices down.
		layers.add(layer);
		int result = layers.size() - 1;

		// The collection becomes the layer's sole listener, replacing any listener set earlier.
		layer.setOnChangeListener(layerOnChangeListener);

		return result;
	}

	/** Usuwa wszystkie mapy z kolekcji. */
	private void clear ()
	{
		// Skips the buffer refresh when there was nothing to remove.
		if (layers.size() > 0)
		{
			layers.clear();
			mapComponent.setMapBufferNeedsRefresh(true);
		}
	}

	/**
	 * Rysuje widoczne mapy z kolekcji na canvasie, zgodnie z podanymi ustawieniami widoku mapy.
	 * @param canvas
	 */
	public void draw (Canvas canvas, MapViewSettings mapViewSettings)
	{
		for (TemporalMapLayer layer : layers)
		{
			// Hidden layers are skipped; drawing order follows insertion order, so later layers
			// paint over earlier ones.
			if (layer.isVisible() == false)
				continue;

			layer.draw(canvas, mapViewSettings);
		}
	}

	/**
	 * Zwraca mapę o podanym indeksie z kolekcji.
	 * @param i Pożądany indeks mapy w kolekcji.
	 * @return Wyszukana mapa.
	 */
	public TemporalMapLayer getLayer (int i)
	{
		return layers.get(i);
	}

	/**
	 * Zwraca indeks podanej warstwy w kolekcji.
	 * @param layer
	 * @return Indeks warstwy w kolekcji.
	 */
	public int indexOf (TemporalMapLayer layer)
	{
		return layers.indexOf(layer);
	}

	@Override
	public boolean isRecycled()
	{
		return recycled;
	}

	/** 
	 * Odłącza kolekcję od jej komponentu mapy.
	 */
	@Override
	public void recycle()
	{
		// Layers are not cleared here; only the map listener is detached.
		mapComponent.unregisterOnMapChangeListener(mapSchemaChangeListener);

		recycled = true;
	}

	/**
	 * Usuwa podaną warstwę z kolekcji.
	 * @param layer
	 * @return TRUE, wtw, gdy warstwa istniała w kolekcji.
	 */
	public boolean removeLayer (TemporalMapLayer layer)
	{
		// The listener is detached even when the layer is not in the collection.
		layer.setOnChangeListener(null);

		boolean result = layers.remove(layer);

		// Refresh is requested only if a layer was actually removed.
		if (result)
			mapComponent.setMapBufferNeedsRefresh(true);

		return result;
	}

	/**
	 * Zwraca liczbę warstw w kolekcji.
	 * @return Liczba warstw.
	 */
	public int size ()
	{
		return layers.size();
	}

	private void setMapSrid (Integer newSrid)
	{
		if (newSrid == null)
			throw new IllegalArgumentException("Unexpected null value for schema SRID.");

		Integer oldMapSrid = mapSrid;
		mapSrid = newSrid;

		// With no previous SRID there is no source system to transform from, so geometry is
		// assumed to already match.
		if (oldMapSrid != null)
		{
			SRSTransformation transformation = new SRSTransformation(oldMapSrid, newSrid);
			transformLayersGeometry(transformation);
		}
	}

	private void transformLayersGeometry (SRSTransformation tran)
	{
		for (TemporalMapLayer layer : layers)
		{
			layer.transformGeometry(tran);
		}
	}

	/**
	 * Reaguje na zmiany w warstwach kolekcji. Zlecając odświeżenie mapy, sprawdza, czy zmieniona geometria
	 * mieści się w obszarze wyświetlania.
	 */
	private class LayerOnChangeListener implements TemporalMapLayer.OnChangeListener
	{
		@Override
		public void onChange (TemporalMapLayer layer, TemporalMapLayer.OnChangeArgument args)
		{
			MapViewSettings currentMapViewSettings = mapComponent.getMapViewSettings();

			// Before the component has view settings there is nothing drawn that could need a
			// refresh.
			if (currentMapViewSettings != null)
			{
				MapExtent currentMapExtent = currentMapViewSettings.getMapExtent();

				// Changes outside the current view do not force a redraw of the map buffer.
				if (MapExtent.intersects(args.geometryExtent, currentMapExtent))
				{
					mapComponent.setMapBufferNeedsRefresh(true);
				}
			}
		}
	}
}
