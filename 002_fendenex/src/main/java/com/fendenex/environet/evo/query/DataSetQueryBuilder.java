/*
 * Converts data set queries between request parameters and objects. buildFromRequestParameters
 * lets QueryBuilder parse the plain parameters, copies them into a new DataSetQuery, then parses
 * the category and the entries text; toRequestParameters runs the same steps in the other
 * direction, writing each selector as text. Entries text is parsed over escaped text: split first
 * cuts at unescaped ';', then each piece at unescaped ','. Only after that are names and values
 * unescaped, so escaped delimiters survive both splits. Every invalid value ends in an
 * InvalidParameterException that carries a message key.
 */
package com.fendenex.environet.evo.query;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.DataSetQuery.Category;
import com.fendenex.environet.evo.query.DataSetQuery.EntrySelector;
import com.fendenex.environet.evo.query.DataSetQuery.RollUp;
import com.fendenex.environet.evo.query.DataSetQuery.RollUpFunction;
import com.fendenex.environet.evo.query.DataSetQuery.TimeFrame;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Utility class for building DataSetQuery objects from request parameters and back.
 * <p>
 * The plain query parameters ($top, $skip, $orderby and $filter) are handled by QueryBuilder. On
 * top of them:
 * <ul>
 * <li>"category": the data set category, by constant name in any case. A category passed to
 * buildFromRequestParameters, e.g. from the request path, takes its place.</li>
 * <li>"entries": the entry selectors, separated by ';'. Each selector is the entry name, followed
 * by ','-separated options of the form key:value, in any order: label, function, timeframe,
 * rollup, rollupfunction (constant names in any case), start and end (ISO 8601, or epoch
 * milliseconds), hidden (true or false). Blanks around the name are dropped. A backslash takes
 * the next character literally, so names and values may contain '\;', '\,' and '\\'.</li>
 * </ul>
 * Example: entries=KPI1;KPI2,label:Max KPI2,timeframe:user_defined,start:2024-01-01T00:00:00Z,end:2024-02-01T00:00:00Z
 * <p>
 * An absent option keeps the selector's default (timeframe NOW, roll-up and roll-up function
 * NONE, no label or function, not hidden). An option with an empty value sets a timeframe,
 * roll-up or roll-up function to null and a label or function to the empty string.
 */
public class DataSetQueryBuilder {

    /**
     * Keys of the two request parameters this class reads and writes beyond those of QueryBuilder.
     */
    private static final String CATEGORY = "category";

    private static final String ENTRIES = "entries";

    private static final char SELECTOR_DELIMITER = ';';

    private static final char OPTION_DELIMITER = ',';

    /**
     * Only the first ':' in an option separates key from value, so values such as ISO times may
     * contain ':' without escaping.
     */
    private static final char KEY_VALUE_DELIMITER = ':';

    private static final char ESCAPE = '\\';

    private static final String LABEL = "label";

    private static final String FUNCTION = "function";

    private static final String TIMEFRAME = "timeframe";

    private static final String ROLL_UP = "rollup";

    private static final String ROLL_UP_FUNCTION = "rollupfunction";

    private static final String START = "start";

    private static final String END = "end";

    private static final String HIDDEN = "hidden";

    /**
     * Builds a DataSetQuery from the request parameters and the category name.
     *
     * @param requestParameters map of parameters from the request query; may be null
     * @param category          category name, e.g. from the request path; when null or blank the
     *                          "category" parameter is used
     * @return the query; its category is null when neither names one
     * @throws InvalidParameterException if a parameter is invalid
     */
    public static DataSetQuery buildFromRequestParameters(Map<String, String> requestParameters, String category) {
        // The plain parameters are parsed first, and their result is copied field by field into a
        // new DataSetQuery, which shares the order-by list and filter objects.
        Query query = QueryBuilder.buildFromRequestParameters(requestParameters);

        DataSetQuery dataSetQuery = new DataSetQuery();
        dataSetQuery.setTop(query.getTop());
        dataSetQuery.setSkip(query.getSkip());
        dataSetQuery.setOrderByList(query.getOrderByList());
        dataSetQuery.setFilter(query.getFilter());

        String categoryName = category;
        // A blank category argument falls back to the parameter; for example, a path category of
        // "" with category=tenant in the query gives TENANT.
        if (isBlank(categoryName) && requestParameters != null) {
            categoryName = requestParameters.get(CATEGORY);
        }
        dataSetQuery.setCategory(parseCategory(categoryName));

        // With null parameters the selector list stays the new query's empty default; otherwise it
        // is replaced, and an absent entries parameter also yields an empty list.
        if (requestParameters != null) {
            dataSetQuery.setEntrySelectors(parseEntrySelectors(requestParameters.get(ENTRIES)));
        }
        return dataSetQuery;
    }

    /**
     * Converts a DataSetQuery into request parameters that buildFromRequestParameters reads back
     * to the same query.
     *
     * @param dataSetQuery query to convert
     * @return map of request parameters
     */
    public static Map<String, String> toRequestParameters(DataSetQuery dataSetQuery) {
        Map<String, String> requestParameters = QueryBuilder.toRequestParameters(dataSetQuery);

        // The null check comes after the QueryBuilder call, so for a null query the map comes from
        // QueryBuilder alone.
        if (dataSetQuery != null) {
            if (dataSetQuery.getCategory() != null) {
                requestParameters.put(CATEGORY, dataSetQuery.getCategory().name());
            }

            List<EntrySelector> entrySelectors = dataSetQuery.getEntrySelectors();
            // An empty selector list writes no entries parameter, which reads back as an empty
            // list, the same state.
            if (entrySelectors != null && !entrySelectors.isEmpty()) {
                StringBuilder entriesText = new StringBuilder();
                // Selectors are joined with ';' in list order, so reading back gives the same
                // order; for the selectors KPI1 and KPI2 with label X, the text is
                // KPI1;KPI2,label:X.
                for (int i = 0; i < entrySelectors.size(); i++) {
                    if (i > 0) {
                        entriesText.append(SELECTOR_DELIMITER);
                    }
                    entriesText.append(getEntrySelectorString(entrySelectors.get(i)));
                }
                requestParameters.put(ENTRIES, entriesText.toString());
            }
        }

        return requestParameters;
    }

    private static Category parseCategory(String categoryName) {
        Category category = null;
        if (!isBlank(categoryName)) {
            try {
                // Trimming and upper-casing let " tenant " match TENANT; an unknown name becomes
                // an InvalidParameterException with the category message key instead of the enum's
                // IllegalArgumentException.
                category = Category.valueOf(categoryName.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new InvalidParameterException(MessageKeys.ANALYTICS_INVALID_DATA_SET_CATEGORY);
            }
        }
        return category;
    }

    /**
     * Empty selectors, as after a trailing ';', are skipped. The list is always a new, mutable
     * list.
     */
    private static List<EntrySelector> parseEntrySelectors(String entriesText) {
        List<EntrySelector> entrySelectors = new ArrayList<EntrySelector>();
        if (entriesText != null) {
            for (String selectorText : split(entriesText, SELECTOR_DELIMITER)) {
                // A selector of only blanks, such as one between ';;' or after a trailing ';', is
                // dropped before parsing, so it never becomes a selector with a null name.
                if (!selectorText.trim().isEmpty()) {
                    entrySelectors.add(parseEntrySelector(selectorText));
                }
            }
        }
        return entrySelectors;
    }

    private static EntrySelector parseEntrySelector(String selectorText) {
        EntrySelector entrySelector = new EntrySelector();
        // split always returns at least one part, so parts.get(0) below never fails, even for text
        // that holds no ','.
        List<String> parts = split(selectorText, OPTION_DELIMITER);

        // The first part is the name, which may itself contain ':'; blanks around it are dropped,
        // and a blank name is left null
        String entryName = unescape(parts.get(0)).trim();
        entrySelector.setEntryName(entryName.isEmpty() ? null : entryName);

        for (int i = 1; i < parts.size(); i++) {
            String part = parts.get(i);
            // An option without ':' is rejected with its unescaped text; for example, KPI1,foo
            // fails on foo.
            int keyEnd = part.indexOf(KEY_VALUE_DELIMITER);
            if (keyEnd < 0) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_PARAMETER, unescape(part));
            }
            // Only the key is trimmed and lower-cased here; the value keeps its blanks, so a label
            // " A " stays " A ", while the enum, time and boolean parsers trim for themselves.
            String key = part.substring(0, keyEnd).trim().toLowerCase();
            String value = unescape(part.substring(keyEnd + 1));

            if (LABEL.equals(key)) {
                entrySelector.setEntryLabel(value);
            } else if (FUNCTION.equals(key)) {
                entrySelector.setFunction(value);
            } else if (TIMEFRAME.equals(key)) {
                entrySelector.setTimeframe(parseTimeFrame(value));
            } else if (ROLL_UP.equals(key)) {
                entrySelector.setRollUp(parseRollUp(value));
            } else if (ROLL_UP_FUNCTION.equals(key)) {
                entrySelector.setRollUpFunction(parseRollUpFunction(value));
            } else if (START.equals(key)) {
                entrySelector.setUserTimeFrameStart(parseTime(value));
            } else if (END.equals(key)) {
                entrySelector.setUserTimeFrameEnd(parseTime(value));
            } else if (HIDDEN.equals(key)) {
                entrySelector.setNotDisplayed(parseBoolean(value));
            } else {
                // An unknown key fails with the lower-cased key, so a misspelt option is reported
                // rather than dropped.
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_PARAMETER, key);
            }
        }
        return entrySelector;
    }

    private static TimeFrame parseTimeFrame(String value) {
        TimeFrame timeFrame = null;
        // An empty or blank value returns null rather than failing, which replaces the selector's
        // default NOW; the roll-up parsers below do the same.
        if (!value.trim().isEmpty()) {
            try {
                timeFrame = TimeFrame.valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                // Names are matched after trimming and upper-casing, so user_defined reads as
                // USER_DEFINED; the message carries the value as given.
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_TIMEFRAME, value);
            }
        }
        return timeFrame;
    }

    private static RollUp parseRollUp(String value) {
        RollUp rollUp = null;
        if (!value.trim().isEmpty()) {
            try {
                rollUp = RollUp.valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_ROLLUP, value);
            }
        }
        return rollUp;
    }

    private static RollUpFunction parseRollUpFunction(String value) {
        RollUpFunction rollUpFunction = null;
        if (!value.trim().isEmpty()) {
            try {
                rollUpFunction = RollUpFunction.valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_ROLLUP_FUNCTION, value);
            }
        }
        return rollUpFunction;
    }

    /**
     * ISO 8601 with or without milliseconds, or a whole number of epoch milliseconds.
     */
    private static long parseTime(String value) {
        String trimmed = value.trim();
        // ISO 8601 is tried first; only when that yields null is the text read with
        // Long.parseLong, so 12345 is taken as milliseconds, and anything else fails with the
        // timeframe message key.
        Date date = DateTimeUtils.getDateFromIso8601String(trimmed);
        if (date != null) {
            return date.getTime();
        }
        try {
            return Long.parseLong(trimmed);
        } catch (NumberFormatException e) {
            throw new InvalidParameterException(MessageKeys.QUERY_INVALID_TIMEFRAME, value);
        }
    }

    private static boolean parseBoolean(String value) {
        String trimmed = value.trim();
        // Only true or false are accepted, in any case and with blanks around them; yes, 1 or an
        // empty value fail, and the message quotes hidden:value.
        if ("true".equalsIgnoreCase(trimmed)) {
            return true;
        } else if ("false".equalsIgnoreCase(trimmed)) {
            return false;
        }
        throw new InvalidParameterException(MessageKeys.QUERY_INVALID_PARAMETER, HIDDEN + KEY_VALUE_DELIMITER + value);
    }

    /**
     * Writes only the options that differ from a new selector's defaults, in a fixed order.
     */
    private static String getEntrySelectorString(EntrySelector entrySelector) {
        // A fresh selector supplies the defaults, so the written text follows any change to
        // EntrySelector's field initializers.
        EntrySelector defaults = new EntrySelector();
        StringBuilder selectorText = new StringBuilder();
        // A null name writes nothing before the first ',', which reads back as a null name, since
        // a blank name is parsed as null.
        if (entrySelector.getEntryName() != null) {
            selectorText.append(escape(entrySelector.getEntryName()));
        }
        // Label and function are written whenever they are non-null, including the empty string,
        // which reads back as empty from label: with nothing after it.
        if (entrySelector.getEntryLabel() != null) {
            appendOption(selectorText, LABEL, escape(entrySelector.getEntryLabel()));
        }
        if (entrySelector.getFunction() != null) {
            appendOption(selectorText, FUNCTION, escape(entrySelector.getFunction()));
        }
        // Enums are compared by identity; a null value differs from the default and is written
        // with an empty value, which the parsers turn back into null.
        if (entrySelector.getTimeframe() != defaults.getTimeframe()) {
            appendOption(selectorText, TIMEFRAME, entrySelector.getTimeframe() != null ? entrySelector.getTimeframe().name() : "");
        }
        if (entrySelector.getRollUp() != defaults.getRollUp()) {
            appendOption(selectorText, ROLL_UP, entrySelector.getRollUp() != null ? entrySelector.getRollUp().name() : "");
        }
        if (entrySelector.getRollUpFunction() != defaults.getRollUpFunction()) {
            appendOption(selectorText, ROLL_UP_FUNCTION, entrySelector.getRollUpFunction() != null ? entrySelector.getRollUpFunction().name() : "");
        }
        // Times are written only when they are not 0, so a bound of exactly 0 is left out and
        // reads back as 0, the same.
        if (entrySelector.getUserTimeFrameStart() != defaults.getUserTimeFrameStart()) {
            appendOption(selectorText, START, getTimeString(entrySelector.getUserTimeFrameStart()));
        }
        if (entrySelector.getUserTimeFrameEnd() != defaults.getUserTimeFrameEnd()) {
            appendOption(selectorText, END, getTimeString(entrySelector.getUserTimeFrameEnd()));
        }
        if (entrySelector.isNotDisplayed() != defaults.isNotDisplayed()) {
            appendOption(selectorText, HIDDEN, String.valueOf(entrySelector.isNotDisplayed()));
        }
        return selectorText.toString();
    }

    private static void appendOption(StringBuilder selectorText, String key, String escapedValue) {
        // The value must already be escaped; the key never needs escaping because it is one of the
        // fixed option names.
        selectorText.append(OPTION_DELIMITER).append(key).append(KEY_VALUE_DELIMITER).append(escapedValue);
    }

    /**
     * ISO 8601 in UTC; the milliseconds are written too, so the time reads back exactly.
     */
    private static String getTimeString(long milliseconds) {
        // SimpleDateFormat is not thread-safe, so each call makes its own formatter rather than
        // sharing a static one.
        SimpleDateFormat formatter = new SimpleDateFormat(DateTimeUtils.ISO_8601_YEAR_TO_MILLISECONDS_TZ);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(milliseconds));
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only the backslash and the two delimiters get a backslash; the label a;b is written
            // as a\;b, which split keeps whole and unescape restores.
            if (c == ESCAPE || c == SELECTOR_DELIMITER || c == OPTION_DELIMITER) {
                escaped.append(ESCAPE);
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * A backslash at the very end has nothing to escape and is kept.
     */
    private static String unescape(String text) {
        StringBuilder unescaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash before any character is dropped, not only before the escaped ones, so \x
            // reads as x.
            if (c == ESCAPE && i + 1 < text.length()) {
                i++;
                c = text.charAt(i);
            }
            unescaped.append(c);
        }
        return unescaped.toString();
    }

    /**
     * Splits at each delimiter that is not escaped. The parts keep their escapes, so they can be
     * split again at another delimiter before being unescaped. Always returns at least one part.
     */
    private static List<String> split(String text, char delimiter) {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // An escape and the character after it are copied together and skipped past, so an
            // escaped delimiter never splits; splitting a\;b;c at ';' gives the parts a\;b and c.
            if (c == ESCAPE && i + 1 < text.length()) {
                part.append(c).append(text.charAt(i + 1));
                i++;
            } else if (c == delimiter) {
                parts.add(part.toString());
                part = new StringBuilder();
            } else {
                part.append(c);
            }
        }
        // The last part is added after the loop even when it is empty, so a trailing delimiter
        // yields an empty final part and empty text yields one empty part.
        parts.add(part.toString());
        return parts;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

}
