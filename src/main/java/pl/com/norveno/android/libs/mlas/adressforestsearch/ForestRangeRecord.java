/*
 * Holds one forest range as an address and a name, and orders records by name alone using Polish
 * collation. A null other record or a null name sorts before any non-null one, and two null names
 * compare equal.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import java.text.Collator;
import java.util.Locale;

class ForestRangeRecord implements Comparable<ForestRangeRecord>  {

    private static Collator PL_COLLATOR = Collator.getInstance(new Locale("pl"));

    public final String adress;
    public final String name;


    public ForestRangeRecord(String adress, String name) {
        this.adress = adress;
        this.name = name;
    }

    @Override
    public int compareTo(ForestRangeRecord other) {
        if (other == null) {
            return 1;   // any object is greater
        } else if (name == null) {
            // If this field is null, consider non-null to be greater.
            return other.name == null ? 0 : -1;
        } else if (other.name == null) {
            return 1;
        } else {
            return PL_COLLATOR.compare(name, other.name);
        }
    }
}
