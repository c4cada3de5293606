/*
 * Builds parameterised SQL fragments from an ordered list of conditions. getWhereString writes
 * each column and operator with a ? placeholder, never the value itself. getJoinString gathers the
 * extra join text carried by JoinFilter entries. Values stay in the SingleFilter objects, so the
 * caller must bind them in list order to match the placeholders.
 */
package pl.com.norveno.android.libs.commons.data;

import java.util.ArrayList;
import java.util.List;

public class GeneralFilter {
    public static class SingleFilter {
        public final String column;
        public final String value;
        public final String link;       // word joining this condition to the previous one, e.g. AND / OR
        public final String comparison; // operator placed between the column and the ? placeholder

        public SingleFilter(String column, String value, String link, String comparison) {
            this.column = column;
            this.value = value;
            this.link = link;
            this.comparison = comparison;
        }
    }

    /**
     * Adds raw join text; getWhereString treats it like any other condition, while getJoinString
     * reads only entries of this type.
     */
    public static class JoinFilter extends SingleFilter {
        public final String joinString;

        public JoinFilter(String column, String value, String link, String comparison, String join) {
            super(column, value, link, comparison);
            this.joinString = join;
        }
    }

    private List<SingleFilter> filterList;

    public GeneralFilter() {
        filterList = new ArrayList<>();
    }

    public void addFilter(SingleFilter singleFilter) {
        filterList.add(singleFilter);
    }

    /**
     * Returns the live list, so changes made through it show up in later where and join strings.
     */
    public List<SingleFilter> getFilterList() {
        return filterList;
    }

    /**
     * The first condition's link is skipped, and no spaces surround the comparison, so it must
     * carry its own; e.g. (name, "=") then (age, " > ", AND) gives " WHERE name=? AND age > ?".
     */
    public String getWhereString() {
        if (filterList.isEmpty()) {
            return "";
        } else {
            StringBuilder filterStringBuilder = new StringBuilder();

            filterStringBuilder.append(" WHERE ");
            filterStringBuilder.append(filterList.get(0).column);
            filterStringBuilder.append(filterList.get(0).comparison);
            filterStringBuilder.append("?");

            for (int i = 1; i < filterList.size(); i++) {
                filterStringBuilder.append(' ');
                filterStringBuilder.append(filterList.get(i).link);
                filterStringBuilder.append(' ');
                filterStringBuilder.append(filterList.get(i).column);
                filterStringBuilder.append(filterList.get(i).comparison);
                filterStringBuilder.append("?");
            }

            return filterStringBuilder.toString();
        }
    }

    /**
     * Starts with one space and wraps each join text in spaces, in list order; a non-empty list
     * with no JoinFilter yields a single space, and an empty list yields an empty string.
     */
    public String getJoinString() {
        if (filterList.isEmpty()) {
            return "";
        } else {
            StringBuilder filterStringBuilder = new StringBuilder();

            filterStringBuilder.append(' ');
            for (int i = 0; i < filterList.size(); i++) {
                if (filterList.get(i) instanceof JoinFilter) {
                    filterStringBuilder.append(' ');
                    filterStringBuilder.append(((JoinFilter) filterList.get(i)).joinString);
                    filterStringBuilder.append(' ');
                }
            }

            return filterStringBuilder.toString();
        }
    }
}
