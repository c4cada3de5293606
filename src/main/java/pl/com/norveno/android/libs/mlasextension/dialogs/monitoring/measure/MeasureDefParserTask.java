/*
 * Parses a measure definition file off the main thread and hands the resulting layer list to a
 * feedback listener. doInBackground yields null when the file is missing, empty or fails to parse.
 * onPostExecute passes that result, null included, to whichever listener is set at that moment, so
 * setFeedback can replace or clear the listener while parsing runs.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class MeasureDefParserTask extends AsyncTask<File, Void, List<MeasureDefLayer>>  {

	private MeasureDefParserTaskFeedback feedback;

	public MeasureDefParserTask(MeasureDefParserTaskFeedback feedback) {
		this.feedback = feedback;
	}
	
	public void setFeedback(MeasureDefParserTaskFeedback feedback) {
		this.feedback = feedback;
	}

	
	@Override
	protected List<MeasureDefLayer> doInBackground(File... params) {
		// Only the first file passed to execute is read; calling execute with no arguments throws
		// here.
		File def = params[0];
		// A zero-length file is treated like a missing one and yields null without running the
		// parser.
		if (def.exists() && def.length() > 0) {
			List<MeasureDefLayer> measureDefLayers = new ArrayList<>();
			MeasureDefParser parser = new MeasureDefParser();
			try {
				measureDefLayers = parser.parseFile(def);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return measureDefLayers;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(List<MeasureDefLayer> measureDefLayers) {
		if (feedback != null) {
			feedback.onParseFinish(measureDefLayers);
		}
		super.onPostExecute(measureDefLayers);
	}
	
	public interface MeasureDefParserTaskFeedback {
		void onParseFinish(List<MeasureDefLayer> measureDefLayers);
	}
}
