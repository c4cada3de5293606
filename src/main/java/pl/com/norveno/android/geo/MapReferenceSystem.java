package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * Describes the tiling and scale parameters of one map coordinate system.
 */
public interface MapReferenceSystem {
    SpatialReferenceSystem getSRS();
    /**
     * Obwiedna calego Srid - uzywana przy obliczaniu kwadratowych czesci mapy.
     */
    MapExtent getFullExtent();

    /**
     * Obwiednia SRID-a - uzywana przy obliczaniu parametrow mapy.
     * Jest mniejsza niz {@link #getFullExtent()}.
     */
    MapExtent getMapExtent();

    /**
     *
     * @return index najmniejszej rozdzielczości w tablicy skal pikselowych.
     */
    int getMaxScaleIndex();
    /**
     * Zwraca rozdzielczość dla danego indeksu.
     * @param scaleIndex indeks tablicy skal pikselowych.
     * @return rozdzielczość
     */
    double getScaleResolution(int scaleIndex);
    
    /**
     * Zwraca tablicę liniowych skal pikselowych dla aktualnego SRS. Tablica jest dopasowana do {@link #getMaxScaleIndex()}.
     * @param minScaleIndex indeks pierwszej zwracanej skali.
     * @return tablica rozdzielczości
     */
    double[] getLinearScaleResolutions(int minScaleIndex);
    /**
     * Numer ukladu wspolrzednych.
     */
    int getSRID();

    /**
     *
     * @return minimalna skala dla wyswietlania kafli mapy
     */
    int getMinScaleDrawing();

    /**
     *
     * @return czy mapa zaczyna wyswietlanie od prawego gornego rogu
     */
    boolean getVerticalTilesAlignment();

}
