/*
 * Reads a control point's facets, units, precision and out value, and formats values for display.
 * The station's unit conversion, from the Environet Service or none without one, decides whether
 * celsius and fahrenheit values are converted. getDisplayUnits and convertValueToDisplayUnits take
 * the same decisions, so a shown value and its units always agree, and
 * convertValueFromDisplayUnits undoes the conversion for values typed in. updateTemperaturePoints
 * republishes temperature points after the conversion changes.
 */
package com.fendenex.environet.util;

import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.ext.BStatExt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.units.BUnitConversion;

/**
 * Helpers for control points: their facets, units and values, and the station's unit conversion.
 * A point's units are the "units" facet of its "facets" slot, by name (e.g. "celsius") or symbol
 * (e.g. "°C"). Temperatures are shown in the unit system the Environet Service's unit conversion
 * selects: metric shows celsius, english shows fahrenheit, none shows the point's own units.
 */
public class PointUtils {

    /**
     * Slot holding a point's facets.
     */
    public static final String FACETS_KEY = "facets";

    /**
     * Facet holding a point's units.
     */
    public static final String UNITS_KEY = "units";

    /**
     * Slot holding a point's value and status.
     */
    public static final String OUT_KEY = "out";

    /**
     * The degree sign is written as a Unicode escape, so the source file's encoding does not
     * matter.
     */
    private static final String CELSIUS_SYMBOL = "\u00b0C";
    private static final String FAHRENHEIT_SYMBOL = "\u00b0F";

    /**
     * Throws so the class cannot be instantiated, even by reflection.
     */
    private PointUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * @return the point's facets, or BFacets.NULL when it has none
     */
    public static BFacets getFacets(BComponent point) {
        // A null point, or a "facets" slot that is not a BFacets, gives BFacets.NULL, so callers
        // can read facets without a null check.
        BValue facets = point == null ? null : point.get(FACETS_KEY);
        return facets instanceof BFacets ? (BFacets) facets : BFacets.NULL;
    }

    /**
     * @return the point's units as written in its facets, or null when it has none
     */
    public static String getUnits(BComponent point) {
        BObject units = getFacets(point).get(UNITS_KEY);
        // The facet value is read as its text, trimmed, and a blank text counts as no units.
        String text = units == null ? null : units.toString().trim();
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * @return the number of decimals the point's "precision" facet asks for, or -1 when it has none
     */
    public static int getPrecision(BComponent point) {
        BObject precision = getFacets(point).get(Environet.PRECISION_KEY);
        // An integer facet is used as it is. Any other value is parsed from its trimmed text, so a
        // text of "2" gives 2.
        if (precision instanceof BInteger) {
            return ((BInteger) precision).getInt();
        }
        if (precision != null) {
            try {
                return Integer.parseInt(precision.toString().trim());
            } catch (NumberFormatException e) {
                // not a number: no precision
            }
        }
        return -1;
    }

    /**
     * @return whether the units are a temperature scale this class converts
     */
    public static boolean isTemperature(String units) {
        return isCelsius(units) || isFahrenheit(units);
    }

    private static boolean isCelsius(String units) {
        // Matches the name or the symbol, trimmed and ignoring case.
        return units != null && (Environet.CELSIUS.equalsIgnoreCase(units.trim()) || CELSIUS_SYMBOL.equalsIgnoreCase(units.trim()));
    }

    private static boolean isFahrenheit(String units) {
        return units != null && (Environet.FAHRENHEIT.equalsIgnoreCase(units.trim()) || FAHRENHEIT_SYMBOL.equalsIgnoreCase(units.trim()));
    }

    /**
     * @return the Environet Service's unit conversion, or none when the station has no Environet
     * Service
     */
    public static BUnitConversion getUnitConversion() {
        try {
            BEnvironetService service = Environet.getService();
            // A null service and a missing service both mean no conversion.
            return service == null ? BUnitConversion.none : service.getUnitConversion();
        } catch (ServiceNotFoundException e) {
            return BUnitConversion.none;
        }
    }

    /**
     * @param units the point's units
     * @return the units its values are shown in, written the same way (name or symbol)
     */
    public static String getDisplayUnits(String units) {
        BUnitConversion conversion = getUnitConversion();
        if (conversion == BUnitConversion.english && isCelsius(units)) {
            // The result keeps the form of the input: with the english conversion, "°C" gives
            // "°F", and the celsius name gives Environet.FAHRENHEIT.
            return CELSIUS_SYMBOL.equalsIgnoreCase(units.trim()) ? FAHRENHEIT_SYMBOL : Environet.FAHRENHEIT;
        }
        if (conversion == BUnitConversion.metric && isFahrenheit(units)) {
            return FAHRENHEIT_SYMBOL.equalsIgnoreCase(units.trim()) ? CELSIUS_SYMBOL : Environet.CELSIUS;
        }
        return units;
    }

    /**
     * Converts a value in the point's units to the units it is shown in. Only temperatures are
     * converted; anything else, and any value while the unit conversion is none, is returned as
     * it is.
     *
     * @param units the point's units
     * @param value the value in those units
     * @return the value in the display units
     */
    public static double convertValueToDisplayUnits(String units, double value) {
        BUnitConversion conversion = getUnitConversion();
        if (conversion == BUnitConversion.english && isCelsius(units)) {
            // Example: 25 °C gives 25 × 9 / 5 + 32 = 77 °F.
            return value * 9.0 / 5.0 + 32.0;
        }
        if (conversion == BUnitConversion.metric && isFahrenheit(units)) {
            // Example: 212 °F gives (212 − 32) × 5 / 9 = 100 °C.
            return (value - 32.0) * 5.0 / 9.0;
        }
        return value;
    }

    /**
     * Converts a value in the units it is shown in back to the point's units: the reverse of
     * convertValueToDisplayUnits.
     *
     * @param units the point's units
     * @param value the value in the display units
     * @return the value in the point's units
     */
    public static double convertValueFromDisplayUnits(String units, double value) {
        BUnitConversion conversion = getUnitConversion();
        if (conversion == BUnitConversion.english && isCelsius(units)) {
            // Example: 77 shown in °F gives back 25 °C for a celsius point.
            return (value - 32.0) * 5.0 / 9.0;
        }
        if (conversion == BUnitConversion.metric && isFahrenheit(units)) {
            return value * 9.0 / 5.0 + 32.0;
        }
        return value;
    }

    /**
     * @return the point's value and status (its "out" slot), or null when it has none
     */
    public static BStatusValue getOut(BComponent point) {
        BValue out = point == null ? null : point.get(OUT_KEY);
        return out instanceof BStatusValue ? (BStatusValue) out : null;
    }

    /**
     * The point's current value as text, the way it is shown: numbers in the display units and
     * rounded to the point's precision, enums by their tag.
     *
     * @param point the point
     * @return the value, or "" when the point has none
     */
    public static String getDisplayValue(BControlPoint point) {
        return getDisplayValue(point, getOut(point));
    }

    /**
     * A value of the point (its current one, or one from its history) as text, the way it is
     * shown: numbers in the display units and rounded to the point's precision, enums by their tag.
     *
     * @param point the point
     * @param out   the value
     * @return the value, or "" when there is none
     */
    public static String getDisplayValue(BControlPoint point, BStatusValue out) {
        if (out == null) {
            return "";
        }
        if (out instanceof BStatusNumeric) {
            // Units are taken from the point's facets, so a point without units is never
            // converted.
            double value = convertValueToDisplayUnits(getUnits(point), ((BStatusNumeric) out).getNumeric());
            return formatNumber(value, getPrecision(point));
        }
        if (out instanceof BStatusEnum) {
            // An enum value is shown by its tag, not its ordinal.
            return ((BStatusEnum) out).getEnum().getTag();
        }
        // Any other status type falls back to its value's text.
        BValue value = out.getValueValue();
        return value == null ? "" : value.toString();
    }

    /**
     * A number in the point's display units as text, rounded to the point's precision.
     */
    public static String formatDisplayNumber(BControlPoint point, double value) {
        return formatNumber(value, getPrecision(point));
    }

    private static String formatNumber(double value, int precision) {
        // NaN and infinity cannot go through BigDecimal, so they are shown as Java prints them.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        if (precision >= 0) {
            // Locale.ROOT always uses a dot. Example: precision 2 turns 21.456 into "21.46".
            return String.format(Locale.ROOT, "%." + precision + "f", value);
        }
        // No precision: the shortest form, without a trailing ".0"
        BigDecimal decimal = BigDecimal.valueOf(value).stripTrailingZeros();
        // stripTrailingZeros can leave a negative scale: 100.0 becomes 1E+2, with scale −2.
        // Setting the scale to 0 gives "100". Example: 21.50 becomes "21.5".
        return decimal.scale() < 0 ? decimal.setScale(0, RoundingMode.UNNECESSARY).toPlainString() : decimal.toPlainString();
    }

    /**
     * Republishes the value of every temperature point of the station, so the values the web
     * application reads follow a change of the unit conversion at once rather than at the next
     * status update. Points without a StatExt are skipped.
     */
    public static void updateTemperaturePoints() {
        int updated = 0;
        // Walks every point under the Drivers folder, so the cost grows with the station's size.
        for (BControlPoint point : EnvironetUtils.findComponents(EnvironetUtils.getDriversFolder(), BControlPoint.class)) {
            if (isTemperature(getUnits(point))) {
                BValue statExt = point.get(Environet.STAT_EXT_KEY);
                if (statExt instanceof BStatExt) {
                    ((BStatExt) statExt).publishValue();
                    // Only points that were republished are counted, so temperature points without
                    // a StatExt are left out of the logged total.
                    updated++;
                }
            }
        }
        // The log names the unit conversion in force now, read again after the loop.
        EnvironetLogging.coreMessage(PointUtils.class, "Unit conversion " + getUnitConversion() + ": " + updated + " temperature points updated");
    }
}
