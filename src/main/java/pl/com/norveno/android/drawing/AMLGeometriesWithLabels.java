package pl.com.norveno.android.drawing;

import java.util.List;

/**
 * Holds the label data of a map layer that should be drawn on the map.
 */
public final class AMLGeometriesWithLabels {
  /**
   * Stored as given, not copied; the layer id is kept with its labels.
   */
  public final List<AMLLabelData> labelDataList;
  public final int mapLayerId;

  public AMLGeometriesWithLabels(List<AMLLabelData> labelDataList, int mapLayerId) {
    this.labelDataList = labelDataList;
    this.mapLayerId = mapLayerId;
  }
}
