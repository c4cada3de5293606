/*
 * Observable data-binding model for the settings of one export: description, creation date, scale
 * factor, flight height and drone name, plus the chosen Drone. Each notifying setter stores a
 * value and calls notifyPropertyChanged with the matching generated BR id only when the value
 * differs, so bound views refresh once per real change. The Drone reference is kept beside these
 * fields without any notification.
 */
package pl.com.jaldetra.dronedata.datamodels;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

import pl.com.jaldetra.dronedata.BR;
import pl.com.jaldetra.dronedata.dto.Drone;

public class ExportConfig  extends BaseObservable {
    /**
     * Year-month-day pattern with a fixed US locale, so the digits do not follow the device's
     * locale.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Starts empty rather than null, unlike the other string fields.
     */
    private String description = "";
    private String createDate;
    private float scaleFactor;
    private float flightHeight;
    private String droneName;
    private Drone drone;

    public String getDescription() {
        return description;
    }

    @Bindable
    public void setDescription(String description) {
        // Objects.equals lets a null old or new value compare without throwing.
        if (!Objects.equals(this.description, description)) {
            this.description = description;
            notifyPropertyChanged(BR.description);
        }
    }

    @Bindable
    public String getCreateDate() {
        return createDate;
    }

    @Bindable
    public void setCreateDate(String createDate) {
        if (!Objects.equals(this.createDate, createDate)) {
            this.createDate = createDate;
            notifyPropertyChanged(BR.createDate);
        }
    }

    @Bindable
    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        // This is plain float inequality, so setting NaN notifies on every call because NaN never
        // equals itself.
        if (this.scaleFactor != scaleFactor) {
            this.scaleFactor = scaleFactor;
            notifyPropertyChanged(BR.scaleFactor);
        }
    }

    @Bindable
    public float getFlightHeight() {
        return flightHeight;
    }

    public void setFlightHeight(float flightHeight) {
        if (this.flightHeight != flightHeight) {
            this.flightHeight = flightHeight;
            notifyPropertyChanged(BR.flightHeight);
        }
    }

    @Bindable
    public String getDroneName() {
        return droneName;
    }

    public void setDroneName(String droneName) {
        if (!Objects.equals(this.droneName, droneName)) {
            this.droneName = droneName;
            notifyPropertyChanged(BR.droneName);
        }
    }

    public Drone getDrone() {
        return drone;
    }

    /**
     * Not observable: changing the drone fires no property change, and droneName is kept
     * separately through its own setter.
     */
    public void setDrone(Drone drone) {
        this.drone = drone;
    }
}
