/*
 * Groups rendering symbolizers into five typed lists: point, polygon, line, text and raster.
 * Callers fill the lists through the add methods, empty them through the clear methods and read
 * them through getters that return the live lists. The set is Parcelable. writeToParcel and the
 * Parcel constructor handle the lists in the same fixed order (point, line, polygon, text,
 * raster), each through the element type's CREATOR, so the two must always change together.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SymbolizerSet implements Parcelable {
  /**
   * lista punktow
   */
  protected List<PointSymbolizer> pointSymbolizers;

  /**
   * lista poligonow
   */
  protected List<PolygonSymbolizer> polygonSymbolizers;
  /**
   * lista linii
   */
  protected List<LineSymbolizer> lineSymbolizers;

  /**
   * Text symbolizers; as soon as this list holds at least one element, isLabelSymbolizer reports
   * true.
   */
  protected List<TextSymbolizer> textSymbolizers;

  protected List<RasterSymbolizer> rasterSymbolizers;

  /**
   * Starts with five empty lists, so the add, clear and get methods never meet a null list.
   */
  public SymbolizerSet() {
    pointSymbolizers = new ArrayList<PointSymbolizer>();
    polygonSymbolizers = new ArrayList<PolygonSymbolizer>();
    lineSymbolizers = new ArrayList<LineSymbolizer>();
    textSymbolizers = new ArrayList<TextSymbolizer>();
    rasterSymbolizers = new ArrayList<RasterSymbolizer>();
  }

  /**
   * Rebuilds a set written by writeToParcel. The lists are created first because readTypedList
   * fills a list it is given. The reads must follow the write order exactly, or the data of one
   * list would be decoded with another type's CREATOR.
   */
  public SymbolizerSet(Parcel parcel) {
    pointSymbolizers = new ArrayList<PointSymbolizer>();
    polygonSymbolizers = new ArrayList<PolygonSymbolizer>();
    lineSymbolizers = new ArrayList<LineSymbolizer>();
    textSymbolizers = new ArrayList<TextSymbolizer>();
    rasterSymbolizers = new ArrayList<RasterSymbolizer>();
    parcel.readTypedList(pointSymbolizers, PointSymbolizer.CREATOR);
    parcel.readTypedList(lineSymbolizers, LineSymbolizer.CREATOR);
    parcel.readTypedList(polygonSymbolizers, PolygonSymbolizer.CREATOR);
    parcel.readTypedList(textSymbolizers, TextSymbolizer.CREATOR);
    parcel.readTypedList(rasterSymbolizers, RasterSymbolizer.CREATOR);
  }

  /**
   * Allocates fresh lists with initial capacities taken from the given set's list sizes; no
   * symbolizers are put into them, and no list object is shared with the given set.
   */
  protected SymbolizerSet(SymbolizerSet set) {
    pointSymbolizers = new ArrayList<PointSymbolizer>(set.pointSymbolizers.size());
    polygonSymbolizers = new ArrayList<PolygonSymbolizer>(set.polygonSymbolizers.size());
    lineSymbolizers = new ArrayList<LineSymbolizer>(set.lineSymbolizers.size());
    textSymbolizers = new ArrayList<TextSymbolizer>(set.textSymbolizers.size());
    rasterSymbolizers = new ArrayList<RasterSymbolizer>(set.lineSymbolizers.size());
  }

  /**
   * True as soon as any text symbolizer has been added, whatever the other lists hold.
   */
  public boolean isLabelSymbolizer() {
    return !textSymbolizers.isEmpty();
  }

  public void addPointSymbolizer(PointSymbolizer symbolizer) {
    pointSymbolizers.add(symbolizer);
  }

  public void addPolygonSymbolizer(PolygonSymbolizer symbolizer) {
    polygonSymbolizers.add(symbolizer);
  }

  public void addLineSymbolizer(LineSymbolizer symbolizer) {
    lineSymbolizers.add(symbolizer);
  }

  public void addTextSymbolizer(TextSymbolizer symbolizer) {
    textSymbolizers.add(symbolizer);
  }

  public void addRasterSymbolizer(RasterSymbolizer symbolizer) {
    rasterSymbolizers.add(symbolizer);
  }

  public void clearPointSymbolizers() {
    pointSymbolizers.clear();
  }

  public void clearLineSymbolizers() {
    lineSymbolizers.clear();
  }

  public void clearPolygonSymbolizers() {
    polygonSymbolizers.clear();
  }

  public void clearTextSymbolizers() {
    textSymbolizers.clear();
  }

  public void clearRasterSymbolizers() {
    rasterSymbolizers.clear();
  }

  /**
   * Each getter returns the live list rather than a copy, so changes made through it change this
   * set directly.
   */
  public List<PointSymbolizer> getPointSymbolizers() {
    return pointSymbolizers;
  }

  public List<PolygonSymbolizer> getPolygonSymbolizers() {
    return polygonSymbolizers;
  }

  public List<LineSymbolizer> getLineSymbolizers() {
    return lineSymbolizers;
  }

  public List<TextSymbolizer> getTextSymbolizers() {
    return textSymbolizers;
  }

  public List<RasterSymbolizer> getRasterSymbolizers() {
    return rasterSymbolizers;
  }
  // Parcelable implementation

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // The order is point, line, polygon, text, raster, which differs from the field order; the
    // Parcel constructor reads in this same order.
    parcel.writeTypedList(pointSymbolizers);
    parcel.writeTypedList(lineSymbolizers);
    parcel.writeTypedList(polygonSymbolizers);
    parcel.writeTypedList(textSymbolizers);
    parcel.writeTypedList(rasterSymbolizers);
  }

  /**
   * Android looks up this static field to rebuild a SymbolizerSet from a parcel, including as an
   * element of a typed list or array.
   */
  public static final Parcelable.Creator<SymbolizerSet> CREATOR = new Parcelable.Creator<SymbolizerSet>() {
    @Override
    public SymbolizerSet createFromParcel(Parcel parcel) {
      return new SymbolizerSet(parcel);
    }

    @Override
    public SymbolizerSet[] newArray(int i) {
      return new SymbolizerSet[i];
    }
  };
}
