/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo of the ksoap2-android library: name and type of
 * one property.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class STRING_CLASS = String.class;
    public static final Class INTEGER_CLASS = Integer.class;
    public static final Class LONG_CLASS = Long.class;
    public static final Class BOOLEAN_CLASS = Boolean.class;

    public String name;
    public String namespace;
    public Object type = Object.class;
    public Object value;
}
