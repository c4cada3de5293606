/*
 * Lists length units with their size in meters, a label resource, a group (type) and a rank within
 * that group (order). getSmallerUnits moves down to the next smaller unit in the same group, which
 * UnitsConverter uses when a converted value falls below 1. getOrderedValues builds the list shown
 * to users. It filters by R.integer.units_type (0 for all, 1 for metric, 2 for non-metric) and
 * sorts by group, then by rank. No length unit has order -1, so the order filter keeps all six.
 */
package pl.com.norveno.android.libs.commons.geo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;

public enum LengthUnits {
    /**
     * The first argument is meters per unit; for example, one MILE is 1609.344 meters.
     */
    CENTIMETER(0.01, R.string.distance_centimeters, 0, 0, true),
    METER(1., R.string.distance_meters, 0, 1, true),
    KILOMETER(1000., R.string.distance_kilometers, 0, 2, true),
    FEET(0.3048, R.string.distance_feet, 1, 0, false),
    YARD(0.9144, R.string.distance_yards, 1, 1, false),
    MILE(1609.344, R.string.distance_miles, 1, 2, false)
    ;

    public final double meters;

    public final Integer unitResId;

    /**
     * Units step down only within the same type: 0 is metric and 1 is imperial.
     */
    private final int type;

    /**
     * A higher order means a larger unit within its group.
     */
    public final int order;

    public final boolean isMetric;

    LengthUnits(double meters, Integer unitResId, int type, int order, boolean isMetric) {
        this.meters = meters;
        this.unitResId = unitResId;
        this.type = type;
        this.order = order;
        this.isMetric = isMetric;
    }

  /**
   * Returns the units sharing the argument's type, largest first.
   */
  private static LengthUnits[] getUnitsOfType(LengthUnits lengthUnits) {
        List<LengthUnits> units = new ArrayList<>();
        for (LengthUnits unit : LengthUnits.values()) {
            if (lengthUnits.type == unit.type) {
                units.add(unit);
            }
        }
        Collections.sort(units, new Comparator<LengthUnits>() {
            @Override
            public int compare(LengthUnits u1, LengthUnits u2) {
                return u2.order - u1.order;
            }
        });
        return units.toArray(new LengthUnits[units.size()]);
  }

    /**
     * Returns the first unit in the descending list with a lower order. For example, MILE gives
     * YARD, KILOMETER gives METER, and FEET returns FEET.
     */
    public static LengthUnits getSmallerUnits(LengthUnits from) {
        LengthUnits[] units = getUnitsOfType(from);
        for (LengthUnits u : units) {
            if (u.order < from.order) {
                return  u;
            }
        }
        return from;
    }

    public static LengthUnits[] getOrderedValues(Context ctx) {
        List<LengthUnits> units = new ArrayList<LengthUnits>();
        // Any units_type value outside 0, 1 and 2 makes the result empty.
        int unitsType = ctx.getResources().getInteger(R.integer.units_type);
        for (LengthUnits u : LengthUnits.values()) {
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
        Collections.sort(units, new Comparator<LengthUnits>() {
            @Override
            public int compare(LengthUnits u1, LengthUnits u2) {
                // The sort key is type*100+order, so FEET (100) comes after KILOMETER (2).
                return u1.type * 100 + u1.order - (u2.type * 100 + u2.order);
            }
        });
        return units.toArray(new LengthUnits[units.size()]);
    }
}
