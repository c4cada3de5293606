/*
 * Converts lengths and areas by going through meters or square meters, and formats results with
 * the unit's label appended directly after the number. The adjusted variants round to two decimals
 * and, while the rounded value is below 1, step down to the next smaller unit of the same group.
 * For example, 0.5 km becomes 500.00 followed by the meter label. The area search returns its
 * value and unit as a Pair, so callers can use both without parsing text. roundValue turns NaN
 * into 0 and infinity into -1 before rounding.
 */
package pl.com.norveno.android.libs.commons.geo;

import android.content.Context;
import android.util.Pair;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class UnitsConverter {

    /**
     * Prints two decimals and at least one integer digit, using the default locale's symbols as
     * they were when the class loaded.
     */
    private static final NumberFormat formatter = new DecimalFormat("#0.00");

    private static final NumberFormat simplifiedFormatter = new DecimalFormat("0");

    /**
     * The value passes through meters; for example, 2 miles to kilometers is 2*1609.344/1000,
     * which gives 3.218688.
     */
    public static double convertLength(double value, LengthUnits from, LengthUnits to) {
        return value * from.meters / to.meters;
    }

    public static double convertArea(double value, AreaUnits from, AreaUnits to) {
        return value * from.sqMeters / to.sqMeters;
    }

    /**
     * No decimals are printed, and the label follows the number without a space.
     */
    public static String prepareSimplifiedLengthString(Context context, int value, LengthUnits unit) {
        return simplifiedFormatter.format(value) + context.getString(unit.unitResId);
    }

    public static String prepareAdjustedLengthString(Context context, double originalValue, LengthUnits originalUnits, LengthUnits targetUnit) {
        double newValue = roundValue(convertLength(originalValue, originalUnits, targetUnit));
        // The comparison uses the rounded value. So 0.996 km rounds to 1.00 and stays in km, while
        // 0.5 km moves to meters. Negative results, including the -1 used for infinity, keep
        // stepping down until they reach order 0.
        while (targetUnit.order > 0 && newValue < 1.0) {
            targetUnit = LengthUnits.getSmallerUnits(targetUnit);
            newValue = roundValue(convertLength(originalValue, originalUnits, targetUnit));
        }
        return formatter.format(newValue) + context.getString(targetUnit.unitResId);
    }

    public static String prepareAdjustedAreaString(Context context, double originalValue, AreaUnits originalUnits, AreaUnits targetUnit) {
        Pair<Double, AreaUnits> valueAndUnits = prepareAdjustedAreaValue(originalValue, originalUnits, targetUnit);
        return formatter.format(valueAndUnits.first) + context.getString(valueAndUnits.second.unitResId);
    }

    /**
     * Example: 0.004 hectare rounds to 0.00, so the method steps to ARE and gets 0.4. It stops
     * there because ARE has order 0. From ACRES the step goes to A_SQ_FEET at order -1, which also
     * ends the loop.
     */
    public static  Pair<Double, AreaUnits> prepareAdjustedAreaValue(double originalValue, AreaUnits originalUnits, AreaUnits targetUnit) {
        double newValue = roundValue(convertArea(originalValue, originalUnits, targetUnit));
        while (targetUnit.order > 0 && newValue < 1.0) {
            targetUnit = AreaUnits.getSmallerUnits(targetUnit);
            newValue = roundValue(convertArea(originalValue, originalUnits, targetUnit));
        }
        return new Pair<>(newValue, targetUnit);
    }

    /**
     * Rounds half up to two decimals; for example, 0.125, which is exact in binary, becomes 0.13.
     */
    private static double roundValue(double value) {
        //BigDecimal cannot hold Inf or NaN, so NaN becomes 0
        //and Inf becomes a negative number to display something in UI
        if (Double.isNaN(value)) {
            value = 0;
        }
        if (Double.isInfinite(value)) {
            value = -1;
        }

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

}
