/*
 * Sketch list screen that overrides getSketchDb, so the inherited screen reads its sketches
 * through a new MLasLiteSketchesDb adapter built on every call.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.delegates;

import pl.com.norveno.android.libs.forestinfo.sketches.SketchesActivity;
import pl.com.norveno.android.libs.forestinfo.sketches.db.SketchDb;

public class MLasLiteSketchesActivity extends SketchesActivity {

	public MLasLiteSketchesActivity() {
		super();
	}

	@Override
	public SketchDb getSketchDb() {
		return new MLasLiteSketchesDb().getSketchDb();
	}

}
