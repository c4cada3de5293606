/*
 * Outcome of a measurement upload, sent as the export broadcast's result extra.
 */
package pl.com.norveno.android.libs.mlasextension.dataexport;

public enum MeasurementExportResult
{
	SUCCESS,
	FAILED
}
