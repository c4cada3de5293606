/*
 * Holds one title, its boolean value and an optional date range as a simple read-only item; the
 * two-argument constructor leaves the date range null, which getDateRange then returns.
 */
package pl.com.norveno.android.libs.mlas.fragments;

public class DataScopeItem {
    public DataScopeItem(String _title, boolean _value, String _dateRange){
        title = _title;
        value = _value;
        dateRange = _dateRange;
    }

    public DataScopeItem(String _title, boolean _value){
        title = _title;
        value = _value;
        dateRange = null;
    }

    String title;
    boolean value;
    String dateRange;

    public boolean getValue(){
        return value;
    }

    public String getTitle(){
        return title;
    }

    public String getDateRange(){
        return dateRange;
    }

}
