/*
 * Holds KontrolaPozycjiPlanu items as a ksoap2-serializable SOAP array, exposing each list element
 * as one indexed property.
 */
package pl.com.jalrovia.silp;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

class KontrolePozycjiPlanu extends Vector<KontrolaPozycjiPlanu> implements KvmSerializable {

    public Object getProperty(int index) {
        return this.get(index);
    }

    public int getPropertyCount() {
        return this.size();
    }

    public void setProperty(int index, Object value) {
        // The index is ignored and values are appended, so element order follows the order in
        // which ksoap2 supplies them.
        this.add((KontrolaPozycjiPlanu) value);
    }

    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // Every index shares this element name and type.
        info.name = "kontrolaPozycjiPlanu";
        info.type = KontrolaPozycjiPlanu.class;

    }

    @Override
    public String getInnerText() {
        return null;
    }

    @Override
    public void setInnerText(String s) {
    }

}
