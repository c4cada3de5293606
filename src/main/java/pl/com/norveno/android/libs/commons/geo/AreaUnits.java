/*
 * Lists area units together with their size in square meters, a label resource, a group (type) and
 * a rank within that group (order). getSmallerUnits steps down to the next smaller unit in the
 * same group, which UnitsConverter uses to avoid values below 1. getOrderedValues builds the list
 * offered to users. It filters by R.integer.units_type (0 for all, 1 for metric, 2 for
 * non-metric), drops units with order -1, and sorts by group, then by rank. A_SQ_FEET is the step
 * below ACRES, yet it never appears in that list.
 */
package pl.com.norveno.android.libs.commons.geo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;

public enum AreaUnits {
    /**
     * The first argument is square meters per unit; for example, one HECTARE is 10000 square
     * meters.
     */
    SQ_CENTIMETER(0.0001, R.string.area_sq_centimeters, 0, 0, true),
    SQ_METER(1., R.string.area_sq_meters, 0, 1, true),
    SQ_KILOMETER(1000000., R.string.area_sq_kilometers, 0, 2, true),
    ARE(100., R.string.area_are, 1, 0, true),
    HECTARE(10000., R.string.area_hectare, 1, 1, true),
    /**
     * This unit has the same factor as SQ_FEET but sits in group 2 with order -1. That makes it
     * the only unit smaller than ACRES in its group, and it is hidden from getOrderedValues.
     */
    A_SQ_FEET(0.09290304, R.string.area_sq_feet, 2, -1, false),
    ACRES(4046.85642, R.string.area_acres, 2, 1, false),
    SQ_FEET(0.09290304, R.string.area_sq_feet, 3, 0, false),
    SQ_YARD(0.83612736, R.string.area_sq_yards, 3, 1, false),
    SQ_MILE(2.58998811e6, R.string.area_sq_miles, 3, 2, false)
    ;

    /**
     * Multiplying a value in this unit by this factor gives square meters.
     */
    public final double sqMeters;

    public final Integer unitResId;

    /**
     * Units step down only within the same type. The groups are 0 for metric, 1 for are/hectare, 2
     * for acres and 3 for imperial.
     */
    private final int type;

    /**
     * A higher order means a bigger unit within its group. An order of -1 hides the unit from
     * getOrderedValues.
     */
    public final int order;

    public final boolean isMetric;

    AreaUnits(double sqMeters, Integer unitResId, int type, int order, boolean isMetric) {
        this.sqMeters = sqMeters;
        this.unitResId = unitResId;
        this.type = type;
        this.order = order;
        this.isMetric = isMetric;
    }

    /**
     * Returns the units of the same type as the argument, sorted by descending order, so larger
     * units come first.
     */
    private static AreaUnits[] getUnitsOfType(AreaUnits lengthUnits) {
        List<AreaUnits> units = new ArrayList<>();
        for (AreaUnits unit : AreaUnits.values()) {
            if (lengthUnits.type == unit.type) {
                units.add(unit);
            }
        }
        Collections.sort(units, new Comparator<AreaUnits>() {
            @Override
            public int compare(AreaUnits u1, AreaUnits u2) {
                return u2.order - u1.order;
            }
        });
        return units.toArray(new AreaUnits[units.size()]);
    }

    /**
     * Walks the descending list and returns the first unit ranked below from. For example,
     * SQ_KILOMETER gives SQ_METER, and ACRES gives A_SQ_FEET. The smallest unit in a group returns
     * itself.
     */
    public static AreaUnits getSmallerUnits(AreaUnits from) {
        AreaUnits[] units = getUnitsOfType(from);
        for (AreaUnits u : units) {
            if (u.order < from.order) {
                return  u;
            }
        }
        return from;
    }

    public static AreaUnits[] getOrderedValues(Context ctx) {
        List<AreaUnits> units = new ArrayList<>();
        // A units_type value other than 0, 1 or 2 yields an empty array.
        int unitsType = ctx.getResources().getInteger(R.integer.units_type);
        for (AreaUnits u : AreaUnits.values()) {
            if (u.order > -1) {
                if (unitsType == 0) {
                    units.add(u);
                } else if (unitsType == 1 && u.isMetric) {
                    units.add(u);
                } else if (unitsType == 2 && !u.isMetric) {
                    units.add(u);
                }
            }
        }
        Collections.sort(units, new Comparator<AreaUnits>() {
            @Override
            public int compare(AreaUnits u1, AreaUnits u2) {
                // The sort key is type*100+order; for example, HECTARE (101) sorts after
                // SQ_KILOMETER (2). This relies on every order staying below 100.
                return u1.type * 100 + u1.order - (u2.type * 100 + u2.order);
            }
        });
        return units.toArray(new AreaUnits[units.size()]);
    }
}
