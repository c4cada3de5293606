/*
 * Judges GPS fixes against user-set quality limits and turns changes in them into alerts. validate
 * stores the result of isValid on the packet, checking fix state, fix-type rank, satellites in
 * fix, HRMS, PDOP, DGPS age and a non-zero position, with limits read from GpsQualityProperties.
 * getPacketAlert compares a valid current packet with the previous one. It returns an alert for
 * the first limit that has just become met, or for a selected goto target that is too far away,
 * and otherwise EMPTY_ALERT. Alert settings live in their own preferences file under PKG_NAME,
 * apart from the quality limits.
 */
package pl.com.norveno.android.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixQuality;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.maptools.HapticFeedback.NotificationEvents;

public class GpsPacketValidator
{
	/**
	 * Name of the private preferences file that holds the alert settings; the keys below are
	 * entries in it.
	 */
	public static final String PKG_NAME = "pl.com.norveno.android.gps_validator";
	public static final String GPS_QUALITY_KEY = "gpsQuality";
	public static final String MIN_GOTO_DIST_KEY = "minGotoDist";
	public static final String MAX_GOTO_DIST_KEY = "maxGotoDist";
	public static final String NEW_SURVEY_POINT_KEY = "newSurveyPoint";
	public static final String NOTICE_MODE_KEY = "noticeMode";

	private static final String TAG = "GpsPacketValidator";
	
	/**
	 * A lighter test than isValid with fixed limits: a FIX state, a position other than exactly
	 * 0,0, and PDOP at most 5, so 5.0 passes while 5.1 is rejected.
	 */
	public static boolean isEligibleForDrawing(GpsPacketData packet)
	{
		if(!GpsComponentStateType.FIX.equals(packet.state.stateType)) return false;
		if(packet.latitude == 0d && packet.longitude == 0d) return false;
        if(packet.accuracy.getValueInPdop() > 5d) return false;
		
		return true;
	}
	
	public static void validate(Context context, GpsPacketData packet)
	{
		// getPacketAlert reads isValid from the packet, so validate must run on a packet before it
		// is passed there as currentPack.
		packet.isValid = isValid(context, packet);
	}
	
	private static boolean isValid(Context context, GpsPacketData packet)
	{
		if(!GpsComponentStateType.FIX.equals(packet.state.stateType)) return false;
		try
		{
			int minGpsStatus = GpsQualityProperties.getMinGpsStatus(context);
			// If exactState names no NmeaFixQuality constant, valueOf throws
			// IllegalArgumentException. The catch logs it and skips only this rank test, so the
			// later checks still run.
			if(NmeaFixQuality.valueOf(packet.state.exactState).getRank() < minGpsStatus) return false;
		}
		catch(IllegalArgumentException e)
		{
			Log.w(TAG, "Cannot handle DGPS status, ignoring");
		}
		if(packet.deviceSats == null) return false;
		int currentUpdatePackSatelitesCount = getFixedSatellites(packet.deviceSats);
		// When no minimum is stored the limit is -1, so any count of zero or more passes.
		if(currentUpdatePackSatelitesCount < GpsQualityProperties.getMinSatelliteCount(context)) return false;
		if(packet.accuracy instanceof RMSAccuracy)
		{
			double currentHRMSPack = ((RMSAccuracy)packet.accuracy).getHRMS();
			double maxHRMS = GpsQualityProperties.getMaxHRMS(context);
            // HRMS is checked only for RMSAccuracy packets and only when a limit is stored; -1f
            // widens to exactly -1.0, so this equality test against the unset marker is exact.
            if(GpsQualityProperties.NO_VALUE_FLOAT.floatValue() != maxHRMS)
            {
                if(currentHRMSPack > maxHRMS) return false;
            }
		}
		double currentPDOPPack = packet.accuracy.getValueInPdop();
		double maxPDOP = GpsQualityProperties.getMaxPDOP(context);
        if(GpsQualityProperties.NO_VALUE_FLOAT.floatValue() != maxPDOP)
        {
            if(currentPDOPPack > maxPDOP) return false;
        }
		if(packet instanceof GpsAdvancedPacketData)
		{
			double currentDgpsAgePack = ((GpsAdvancedPacketData)packet).dgpsAge;
			double maxDgpsAge = GpsQualityProperties.getMaxDgpsAge(context);
            if(GpsQualityProperties.NO_VALUE_INT != maxDgpsAge)
            {
                if(currentDgpsAgePack > maxDgpsAge) return false;
            }
		}
		if(packet.latitude == 0 && packet.longitude == 0) return false;
		
		return true;
	}
	/**
	 * Returns an alert for the given event, using the stored notice mode and the new-survey-point
	 * message, unless -1 is stored for that setting. Because the stored default is 1, alerts are
	 * produced until -1 is written.
	 */
	public static GpsPacketAlert getPacketAlertFor(Context context, NotificationEvents event)
    {
        int mode = getNoticeMode(context);
        String noticeMessage;
        int newSurveyPointStatus = getNewSurveyPointStatus(context);
        if (GpsQualityProperties.NO_VALUE_INT != newSurveyPointStatus)
        {
            noticeMessage = context.getString(R.string.gps_notice_new_survey_point);
            return new GpsPacketAlert(mode, noticeMessage, event);
        }
        return GpsPacketAlert.EMPTY_ALERT;
    }
	/**
	 * Only a valid currentPack can raise an alert. With quality alerts enabled, each check fires
	 * on a change: lastUpdatePack failed the limit and currentPack meets it. A limit that stays
	 * met does not repeat its alert, and the first check that matches wins. The goto-distance
	 * check runs whether or not quality alerts are enabled.
	 */
	public static GpsPacketAlert getPacketAlert(Context context, GpsPacketData lastUpdatePack, GpsPacketData currentPack, GotoObjectMapComponent gotoObjectMapComponent)
	{
		String noticeMessage;
		int mode = getNoticeMode(context);
		// Quality alerts count as enabled when any value other than -1 is stored under
		// GPS_QUALITY_KEY.
		boolean gpsQualityEnabled = getGpsQualityStatus(context) != GpsQualityProperties.NO_VALUE_INT;
		if(currentPack != null && currentPack.isValid)
		{
			if(gpsQualityEnabled)
			{
				if(GpsComponentStateType.FIX.equals(currentPack.state.stateType) && !GpsComponentStateType.FIX.equals(lastUpdatePack.state.stateType))
				{//jeszcze nie ma fixa a teraz juz jest
					noticeMessage = context.getString(R.string.gps_notice_gps_status);
					return new GpsPacketAlert(mode, noticeMessage, NotificationEvents.GPS_ALERT_SOUND);
				}
				
				try
				{
					// lastQuality holds the current packet's fix type and desiredQuality the
					// previous one's. The alert fires when the rank rises from below the minimum
					// to at or above it, for example ranks 1 then 2 with a minimum of 2.
					NmeaFixQuality lastQuality = NmeaFixQuality.valueOf(currentPack.state.exactState);
					NmeaFixQuality desiredQuality = NmeaFixQuality.valueOf(lastUpdatePack.state.exactState);
					int minGpsStatus = GpsQualityProperties.getMinGpsStatus(context);
					if(desiredQuality.getRank() < minGpsStatus && lastQuality.getRank() >= minGpsStatus)
					{//lepszy typ fixa
						noticeMessage = context.getString(R.string.gps_notice_gps_status);
						return new GpsPacketAlert(mode, noticeMessage, NotificationEvents.GPS_ALERT_SOUND);
					}
				}
				catch(IllegalArgumentException e)
				{
					Log.w(TAG, "Cannot handle DGPS status, skipping this step");
				}
				
				// Both packets must carry RMSAccuracy; with maxHRMS 0.5, an HRMS of 0.8 followed
				// by 0.4 fires, while 0.4 followed by 0.3 does not.
				if(lastUpdatePack.accuracy instanceof RMSAccuracy && currentPack.accuracy instanceof RMSAccuracy)
				{
					RMSAccuracy lastUpdateRms = (RMSAccuracy) lastUpdatePack.accuracy;
					RMSAccuracy currentRms = (RMSAccuracy) currentPack.accuracy;
					double maxHRMS = GpsQualityProperties.getMaxHRMS(context);
					if(lastUpdateRms.getHRMS() > maxHRMS && currentRms.getHRMS() <= maxHRMS)
					{//nie przekracza dopuszczalnej wartości hrms, jakiej ustawnienia
						noticeMessage = context.getString(R.string.gps_notice_max_hrms);
						return new GpsPacketAlert(mode, noticeMessage, NotificationEvents.GPS_ALERT_SOUND);
					}
				}
				
				double currentPDOPPack = currentPack.accuracy.getValueInPdop();
				double lastUpdatePackPdop = lastUpdatePack.accuracy.getValueInPdop();
				double maxPDOP = GpsQualityProperties.getMaxPDOP(context);
				if(lastUpdatePackPdop > maxPDOP && currentPDOPPack <= maxPDOP)
				{//nie przekracza dopuszczalnej wartości pdop, jakiej ustawnienia
					noticeMessage = context.getString(R.string.gps_notice_max_pdop);
					return new GpsPacketAlert(mode, noticeMessage, NotificationEvents.GPS_ALERT_SOUND);
				}
					
				if (lastUpdatePack.deviceSats != null && currentPack.deviceSats != null)
				{
					int lastUpdatePackSatelitesCount = getFixedSatellites(lastUpdatePack.deviceSats);
					int currentUpdatePackSatelitesCount = getFixedSatellites(currentPack.deviceSats);
					int minSatCount = GpsQualityProperties.getMinSatelliteCount(context);
					// An unset minimum (-1) is excluded explicitly; each count includes only
					// satellites with inFix set.
					if(minSatCount != GpsQualityProperties.NO_VALUE_INT && lastUpdatePackSatelitesCount < minSatCount && currentUpdatePackSatelitesCount >= minSatCount)
					{//jest więcej niż zadana ilość satelit
						noticeMessage = context.getString(R.string.gps_notice_min_satellites);
						return new GpsPacketAlert(mode, noticeMessage, NotificationEvents.GPS_ALERT_SOUND);
					}
				}
				
				if(lastUpdatePack instanceof GpsAdvancedPacketData && currentPack instanceof GpsAdvancedPacketData)
				{
					GpsAdvancedPacketData lastUpdatePackAdv = (GpsAdvancedPacketData)lastUpdatePack;
					GpsAdvancedPacketData currentPackAdv = (GpsAdvancedPacketData)currentPack;
					double lastUpdatePackAge = lastUpdatePackAdv.dgpsAge;
					double currentUpdatePackAge = currentPackAdv.dgpsAge;
					double maxDgpsAge = GpsQualityProperties.getMaxDgpsAge(context);
					if(maxDgpsAge != GpsQualityProperties.NO_VALUE_INT &&  lastUpdatePackAge > maxDgpsAge && currentUpdatePackAge <= maxDgpsAge)
					{//nie przekracza dopuszczalnego czasu korekty dgps
						noticeMessage = context.getString(R.string.gps_notice_max_age);
						return new GpsPacketAlert(mode, noticeMessage, NotificationEvents.GPS_ALERT_SOUND);
					}
				}
				
				//nie ma żadnych badziewi
			}
			// Runs whenever a maximum distance is stored, and needs a current selection that
			// resolves to a goto object.
			double maxGotoDist = getMaxGotoDist(context);
	        if(maxGotoDist != GpsQualityProperties.NO_VALUE_FLOAT)
	        {
	        	MLasGotoObjectSelection selection = gotoObjectMapComponent.getSelection();
	            if(selection != null)
	            {	
	            	MLasGotoObject gotoObject = gotoObjectMapComponent.findGotoObject(selection);
	            	if(gotoObject != null)
	            	{
	            		// The destination is found from lastUpdatePack's position, and the
	            		// distance is measured from that same position. Points hold longitude in x
	            		// and latitude in y, as createPoint's arguments show, so the LatLng takes
	            		// y first.
	            		Coordinate gotoCoord = gotoObject.getDestinationPoint(JtsGeometryHelper.createPoint(lastUpdatePack.longitude, lastUpdatePack.latitude));
	            		double distance = SphericalUtil.computeDistanceBetween(new LatLng(gotoCoord.y, gotoCoord.x), new LatLng(lastUpdatePack.latitude, lastUpdatePack.longitude));
	            		// Unlike the quality checks this does not look for a change, so it fires
	            		// on every call while the distance stays over the limit, tagged
	            		// GOTO_ALERT.
	            		if(distance > maxGotoDist)
	                	{
	            			noticeMessage = context.getString(R.string.gps_notice_max_goto_dist);
	                		return new GpsPacketAlert(mode, noticeMessage, NotificationEvents.GOTO_ALERT);
	                	}
	            	}
	            }
	        }
		}
		return GpsPacketAlert.EMPTY_ALERT;
	}

	/**
	 * Counts satellites marked inFix; an empty list gives 0. Callers check for a null list first,
	 * since iterating one throws.
	 */
	public static int getFixedSatellites(List<Satellite> sats)
	{
		int fixedSatellites = 0;
		for(Satellite tmpSat : sats)
		{
			if(tmpSat.inFix) ++fixedSatellites;
		}
		return fixedSatellites;
	}
	private static double getMaxGotoDist(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return prefs.getFloat(MAX_GOTO_DIST_KEY, GpsQualityProperties.NO_VALUE_FLOAT);
	}

	private static double getMinGotoDist(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return prefs.getFloat(MIN_GOTO_DIST_KEY, GpsQualityProperties.NO_VALUE_FLOAT);
	}

	private static int getNewSurveyPointStatus(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(NEW_SURVEY_POINT_KEY, 1);
	}
	private static int getGpsQualityStatus(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(GPS_QUALITY_KEY, GpsQualityProperties.NO_VALUE_INT);
	}
	private static int getNoticeMode(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		// Defaults to vibrate plus beep, 1 | 2 = 3. The NOTICE_ values are separate bits, so modes
		// combine them, for example 5 for vibrate and toast.
		return prefs.getInt(NOTICE_MODE_KEY, GpsPacketAlert.NOTICE_VIBRATE | GpsPacketAlert.NOTICE_BEEP);
	}
	
	public static class GpsPacketAlert implements Parcelable
	{
		public static final int NOTICE_VIBRATE = 1;
		public static final int NOTICE_BEEP = 2;
		public static final int NOTICE_TOAST = 4;
		/**
		 * The shared no-alert result: mode 0 sets no notice bits, the message is empty and the
		 * event is null.
		 */
		public static GpsPacketAlert EMPTY_ALERT = new GpsPacketAlert(0, "", null);
		private final int noticeType;
		private final String message;
		private final NotificationEvents event;
		
		public GpsPacketAlert(int noticeType, String message, NotificationEvents event)
		{
			this.noticeType = noticeType;
			this.message = message;
			this.event = event;
		}

		/**
		 * Reads the fields in the order writeToParcel writes them: int, string, then the
		 * serializable event. Changing one side alone corrupts the rebuilt alert.
		 */
		protected GpsPacketAlert(Parcel in)
		{
			noticeType = in.readInt();
			message = in.readString();
			event = (NotificationEvents) in.readSerializable();
		}

		public int getNoticeType()
		{
			return noticeType;
		}

		public String getMessage()
		{
			return message;
		}

		public NotificationEvents getEvent()
		{
			return event;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(noticeType);
			dest.writeString(message);
			dest.writeSerializable(event);
		}

		public static final Creator<GpsPacketAlert> CREATOR = new Creator<GpsPacketAlert>() {
			@Override
			public GpsPacketAlert createFromParcel(Parcel in)
			{
				return new GpsPacketAlert(in);
			}

			@Override
			public GpsPacketAlert[] newArray(int size)
			{
				return new GpsPacketAlert[size];
			}
		};
	}
}
