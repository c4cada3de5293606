package pl.com.norveno.android.libs.mlas.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Settings of the notices the GPS gives while working (read by {@link GpsPacketValidator}): how a
 * notice is given (vibration, sound, message), notices on GPS quality changes and on a new survey
 * point, and the distances to the goto target at which a notice is given. Saved when the screen is
 * left.
 */
public class NotificationConfigActivity extends AppCompatActivity {

	private CheckBox vibrate;
	private CheckBox beep;
	private CheckBox toast;
	private CheckBox gpsQuality;
	private CheckBox newSurveyPoint;
	private EditText minGotoDist;
	private EditText maxGotoDist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		vibrate = addCheckBox(layout, R.string.notification_config_vibrate);
		beep = addCheckBox(layout, R.string.notification_config_beep);
		toast = addCheckBox(layout, R.string.notification_config_toast);
		gpsQuality = addCheckBox(layout, R.string.notification_config_gps_quality);
		newSurveyPoint = addCheckBox(layout, R.string.notification_config_new_survey_point);
		minGotoDist = addDistance(layout, R.string.notification_config_min_goto_dist);
		maxGotoDist = addDistance(layout, R.string.notification_config_max_goto_dist);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);

		if (savedInstanceState == null) {
			SharedPreferences prefs = getSharedPreferences(GpsPacketValidator.PKG_NAME, MODE_PRIVATE);
			int mode = prefs.getInt(GpsPacketValidator.NOTICE_MODE_KEY,
					GpsPacketValidator.GpsPacketAlert.NOTICE_VIBRATE | GpsPacketValidator.GpsPacketAlert.NOTICE_BEEP);
			vibrate.setChecked((mode & GpsPacketValidator.GpsPacketAlert.NOTICE_VIBRATE) != 0);
			beep.setChecked((mode & GpsPacketValidator.GpsPacketAlert.NOTICE_BEEP) != 0);
			toast.setChecked((mode & GpsPacketValidator.GpsPacketAlert.NOTICE_TOAST) != 0);
			gpsQuality.setChecked(prefs.getInt(GpsPacketValidator.GPS_QUALITY_KEY, GpsQualityProperties.NO_VALUE_INT) != GpsQualityProperties.NO_VALUE_INT);
			newSurveyPoint.setChecked(prefs.getInt(GpsPacketValidator.NEW_SURVEY_POINT_KEY, 1) != GpsQualityProperties.NO_VALUE_INT);
			showDistance(minGotoDist, prefs.getFloat(GpsPacketValidator.MIN_GOTO_DIST_KEY, GpsQualityProperties.NO_VALUE_FLOAT));
			showDistance(maxGotoDist, prefs.getFloat(GpsPacketValidator.MAX_GOTO_DIST_KEY, GpsQualityProperties.NO_VALUE_FLOAT));
		}
	}

	private CheckBox addCheckBox(LinearLayout layout, int text) {
		CheckBox checkBox = new CheckBox(this);
		checkBox.setId(layout.getChildCount() + 1);
		checkBox.setText(text);
		layout.addView(checkBox);
		return checkBox;
	}

	private EditText addDistance(LinearLayout layout, int hint) {
		EditText field = new EditText(this);
		field.setId(layout.getChildCount() + 1);
		field.setHint(hint);
		field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		layout.addView(field);
		return field;
	}

	private static void showDistance(EditText field, float distance) {
		field.setText(distance == GpsQualityProperties.NO_VALUE_FLOAT ? "" : String.valueOf(distance));
	}

	@Override
	protected void onPause() {
		super.onPause();
		int mode = (vibrate.isChecked() ? GpsPacketValidator.GpsPacketAlert.NOTICE_VIBRATE : 0)
				| (beep.isChecked() ? GpsPacketValidator.GpsPacketAlert.NOTICE_BEEP : 0)
				| (toast.isChecked() ? GpsPacketValidator.GpsPacketAlert.NOTICE_TOAST : 0);
		getSharedPreferences(GpsPacketValidator.PKG_NAME, MODE_PRIVATE).edit()
				.putInt(GpsPacketValidator.NOTICE_MODE_KEY, mode)
				.putInt(GpsPacketValidator.GPS_QUALITY_KEY, gpsQuality.isChecked() ? 1 : GpsQualityProperties.NO_VALUE_INT)
				.putInt(GpsPacketValidator.NEW_SURVEY_POINT_KEY, newSurveyPoint.isChecked() ? 1 : GpsQualityProperties.NO_VALUE_INT)
				.putFloat(GpsPacketValidator.MIN_GOTO_DIST_KEY, readDistance(minGotoDist))
				.putFloat(GpsPacketValidator.MAX_GOTO_DIST_KEY, readDistance(maxGotoDist))
				.apply();
	}

	/**
	 * An empty or unreadable field means no distance notice.
	 */
	private static float readDistance(EditText field) {
		try {
			return Float.parseFloat(field.getText().toString().trim());
		} catch (NumberFormatException e) {
			return GpsQualityProperties.NO_VALUE_FLOAT;
		}
	}
}
