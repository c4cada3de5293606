/*
 * Carries the outcome of a survey import: a success flag, the layers that synced, the surveys and
 * observations that were inserted or updated, and an optional message for the user. The shorter
 * constructors leave the lists null, so callers must check for null even when success is true.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.MonitoringObservation;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.SurveyMetaAttributes;

public class SurveySyncResult {
	final public boolean success;
	/**
	 * On successful syncs this holds the keys of the layers whose sync succeeded. It is null on
	 * failure and when there was no input.
	 */
	final public List<String> trimmedLayers;
	final public List<SurveyMetaAttributes> newSurveys;
	final public List<SurveyMetaAttributes> updatedSurveys;

	final public List<MonitoringObservation> newObservations;
	final public List<MonitoringObservation> updatedObervations;
	/**
	 * This is the only field that can change after construction, and it stays null unless a
	 * message is given.
	 */
	public String additionalMessage;

	/**
	 * All four lists and the message are left null.
	 */
	public SurveySyncResult(boolean success, List<String> trimmedLayers) {
		this(success, trimmedLayers, null, null, null, null);
	}

	public SurveySyncResult(boolean success, List<String> trimmedLayers, List<SurveyMetaAttributes> newSurveys,
			List<SurveyMetaAttributes> updatedSurveys, List<MonitoringObservation> newObservations,
			List<MonitoringObservation> updatedObservations) {
		this.success = success;
		this.trimmedLayers = trimmedLayers;
		this.newSurveys = newSurveys;
		this.updatedSurveys = updatedSurveys;
		this.newObservations = newObservations;
		this.updatedObervations = updatedObservations;
	}

	public SurveySyncResult(boolean success, List<String> trimmedLayers, String additionalMessage) {
		this(success, trimmedLayers, null, null, null, null, additionalMessage);
	}

	public SurveySyncResult(boolean success, List<String> trimmedLayers, List<SurveyMetaAttributes> newSurveys,
			List<SurveyMetaAttributes> updatedSurveys, List<MonitoringObservation> newObservations,
			List<MonitoringObservation> updatedObservations, String additionalMessage) {
		this.success = success;
		this.trimmedLayers = trimmedLayers;
		this.additionalMessage = additionalMessage;
		this.newSurveys = newSurveys;
		this.updatedSurveys = updatedSurveys;
		this.newObservations = newObservations;
		this.updatedObervations = updatedObservations;
	}

	public void setAdditionalMessage(String additionalMessage) {
		this.additionalMessage = additionalMessage;
	}

}
