/*
 * Immutable holder describing one measurement layer table, with its name, description, object
 * count and read-only flag, all set once in the constructor.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

public class MeasurementLayerItem {

  public final String tableName;
  public final String tableDescription;
  public final int objectsCounter;
  public final boolean isReadOnly;

  public MeasurementLayerItem(String tableName, String tableDescription, int objectsCounter,
      boolean isReadOnly) {
    this.tableName = tableName;
    this.tableDescription = tableDescription;
    this.objectsCounter = objectsCounter;
    this.isReadOnly = isReadOnly;
  }
}
