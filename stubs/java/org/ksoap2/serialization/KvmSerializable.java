/*
 * Stand-in for org.ksoap2.serialization.KvmSerializable of the ksoap2-android library: an object that
 * the envelope writes as an element with one child per property.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

    String getInnerText();

    void setInnerText(String s);
}
