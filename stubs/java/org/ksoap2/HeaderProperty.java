/*
 * Stand-in for org.ksoap2.HeaderProperty of the ksoap2-android library: one HTTP header.
 */
package org.ksoap2;

public class HeaderProperty {
    private String key;
    private String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
