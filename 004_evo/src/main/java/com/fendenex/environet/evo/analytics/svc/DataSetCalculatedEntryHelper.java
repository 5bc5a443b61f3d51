/*
 * Adds query-defined calculated entries to an already built data set. For each selector with a
 * function text, the pattern splits the text into a name and a label list, and the name is mapped
 * to a roll-up function. addNumber then collects the numbers of the named entries, and the result
 * becomes one timestamped value under a new entry. Selectors are handled in query order, so a
 * calculated entry can name an entry added by an earlier selector.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.DataSetQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds the calculated entries of a query to a data set. A selector with a function gives an entry
 * under its label whose one value the function computes from other entries of the data set, named
 * by label: NAME(label, label, ...), NAME being a roll-up function other than NONE (AVERAGE, MIN,
 * MAX, SUM, DELTA), in any case. It combines the numbers among the named entries' values, in the
 * order the labels are given; a label the data set lacks and a value that is not a number add
 * nothing, and with no number at all the entry has no value. An entry the data set already has
 * under the label is replaced.
 */
public final class DataSetCalculatedEntryHelper {

    /**
     * Group 1 is the leading word and group 2 is everything between the first "(" and the last
     * ")", since the greedy .* runs to the end. Whitespace around the whole is allowed; for
     * example, " sum( A , B ) " gives "sum" and " A , B ".
     */
    private static final Pattern FUNCTION = Pattern.compile("\\s*(\\w+)\\s*\\((.*)\\)\\s*");

    private DataSetCalculatedEntryHelper() {
    }

    public static void addCalculatedEntriesToDataSet(DataSetDto dataSetDto, DataSetQuery dataSetQuery) {
        for (DataSetQuery.EntrySelector entrySelector : dataSetQuery.getEntrySelectors()) {
            if (entrySelector.getFunction() == null) {
                continue;
            }
            Matcher matcher = FUNCTION.matcher(entrySelector.getFunction());
            DataSetQuery.RollUpFunction function = null;
            if (matcher.matches()) {
                try {
                    // Upper-casing makes "Sum" and "sum" both SUM. A name that is no constant
                    // throws IllegalArgumentException and leaves function null.
                    function = DataSetQuery.RollUpFunction.valueOf(matcher.group(1).toUpperCase());
                } catch (IllegalArgumentException e) {
                    // not a roll-up function: refused below
                }
            }
            // A text that fails the pattern, an unknown name and NONE all end here, aborting the
            // whole call. Entries added by earlier selectors stay in the data set.
            if (function == null || function == DataSetQuery.RollUpFunction.NONE) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_PARAMETER, entrySelector.getFunction());
            }

            List<Double> numbers = new ArrayList<>();
            // Labels are split on every comma and trimmed, so a label cannot contain a comma. A
            // label given twice adds its numbers twice; for example, SUM(A, A) with A holding 5
            // gives 10.
            for (String label : matcher.group(2).split(",")) {
                DataSetDto.Entry source = getEntry(dataSetDto, label.trim());
                // Every value of a source entry counts, so an entry holding 24 history values adds
                // 24 numbers.
                if (source != null && source.getValues() != null) {
                    for (DataSetDto.Entry.Value value : source.getValues()) {
                        addNumber(numbers, value.getValue());
                    }
                }
            }

            DataSetDto.Entry entry = new DataSetDto.Entry(entrySelector, dataSetQuery.getCategory());
            List<DataSetDto.Entry.Value> values = new ArrayList<>();
            // A null result leaves the entry with an empty values list, still set and not null.
            Double result = function.apply(numbers);
            if (result != null) {
                // The single value is stamped with the current time in ISO 8601, not with the time
                // of any source value.
                values.add(new DataSetDto.Entry.Value(toText(result), DateTimeUtils.getIso8601TimeStamp(System.currentTimeMillis())));
            }
            entry.setValues(values);

            // A data set without entries gets a list here, so the add below always has a list to
            // add to.
            if (dataSetDto.getEntries() == null) {
                dataSetDto.setEntries(new ArrayList<>());
            }
            // Labels are compared exactly and with case, and only the first entry with the same
            // label is looked up and removed.
            DataSetDto.Entry existing = getEntry(dataSetDto, entry.getLabel());
            if (existing != null) {
                dataSetDto.removeEntry(existing);
            }
            dataSetDto.getEntries().add(entry);
        }
    }

    /**
     * Returns the first entry whose label equals the given one exactly, or null when there is none
     * or no entry list.
     */
    private static DataSetDto.Entry getEntry(DataSetDto dataSetDto, String label) {
        if (dataSetDto.getEntries() != null) {
            for (DataSetDto.Entry entry : dataSetDto.getEntries()) {
                if (label.equals(entry.getLabel())) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Null text is skipped and other text is trimmed before parsing. "NaN" parses but is dropped,
     * while "Infinity" is kept and can make the result infinite.
     */
    private static void addNumber(List<Double> numbers, String text) {
        if (text != null) {
            try {
                double number = Double.parseDouble(text.trim());
                if (!Double.isNaN(number)) {
                    numbers.add(number);
                }
            } catch (NumberFormatException e) {
                // not a number: left out
            }
        }
    }

    /**
     * The shortest form, without a trailing ".0".
     */
    private static String toText(double number) {
        // BigDecimal.valueOf throws NumberFormatException for an infinite double, so infinite
        // values keep Double's text, such as "Infinity".
        if (Double.isInfinite(number)) {
            return Double.toString(number);
        }
        // stripTrailingZeros can leave a negative scale: 1500.0 becomes 1.5E+3 with scale -2, and
        // setScale(0) brings it back to 1500. Similarly, 2.50 gives 2.5 and 3.0 gives 3.
        BigDecimal decimal = BigDecimal.valueOf(number).stripTrailingZeros();
        return decimal.scale() < 0 ? decimal.setScale(0).toPlainString() : decimal.toPlainString();
    }
}
