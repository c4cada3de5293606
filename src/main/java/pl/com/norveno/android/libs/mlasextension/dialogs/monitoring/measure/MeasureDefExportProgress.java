/*
 * Immutable holder pairing an integer progress value with an Integer message that may be null.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

public class MeasureDefExportProgress {
	
	public final int progress; 
	public final Integer msg;

	public MeasureDefExportProgress(int progress, Integer msg) {
		this.progress = progress;
		this.msg = msg;
	}
	
	
	
}
