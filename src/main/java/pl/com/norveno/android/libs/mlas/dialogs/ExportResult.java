/*
 * A two-valued export outcome, either SUCCESS or FAILED.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

public enum ExportResult {
  SUCCESS,
  FAILED
}
