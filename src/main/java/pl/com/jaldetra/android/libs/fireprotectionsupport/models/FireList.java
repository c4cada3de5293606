/*
 * Mutable holder for a list of fire coordinate entries with times; the list stays null until
 * setList is called.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

import java.util.List;

public class FireList {

    private List<FireNotificationCoordinatesWithTime> list;

    public List<FireNotificationCoordinatesWithTime> getList() {
        return list;
    }

    public void setList(List<FireNotificationCoordinatesWithTime> list) {
        this.list = list;
    }
}
