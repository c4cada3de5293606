/*
 * Turns a list or array into a String[] through each element's toString(), keeping null input as
 * null and empty input as an empty array; both overloads behave alike.
 */
package pl.com.norveno.android.libs.commons.data;

import java.util.List;

public class StringArrayCreator {

    public static String[] prepareStringArray(List<Object> objectList) {
        if (objectList == null) {
            return null;
        } else if (objectList.isEmpty()) {
            return new String[]{};
        } else {
            String[] stringArray = new String[objectList.size()];
            for (int x = 0; x < objectList.size(); x++) {
                // A null element throws NullPointerException; the output keeps the input's order
                // and length.
                stringArray[x] = objectList.get(x).toString();
            }
            return stringArray;
        }
    }

    public static String[] prepareStringArray(Object[] objectList) {
        if (objectList == null) {
            return null;
        } else if (objectList.length == 0) {
            return new String[]{};
        } else {
            String[] stringArray = new String[objectList.length];
            for (int x = 0; x < objectList.length; x++) {
                stringArray[x] = objectList[x].toString();
            }
            return stringArray;
        }
    }
}
