/*
 * Translates between OData-style request parameters ($top, $skip, $orderby, $filter) and Query
 * objects, in both directions. Parsing reads the parameter map and turns $orderby into OrderBy
 * entries. It turns $filter into a tree of QueryFilter objects: regular expressions cut the text
 * into function or comparison segments, and each segment becomes a leaf filter. The parenthesised
 * and/or structure is then rebuilt by replacing segments with list indexes and folding groups
 * innermost first. Serialisation walks the same types back into strings, quoting dotted field
 * names and non-numeric values so the parser can read them again, and can append the URL-encoded
 * result to a URI. All methods are static and keep no state between calls.
 */
package com.fendenex.environet.evo.query;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for building the Query DTO objects from a list of request parameters.
 * The parameters come from the OData standard query params ($top, $skip, $filter, and $orderby).
 *
 */
public class QueryBuilder {

    /**
     * Map key for the page size; its value is read with Long.parseLong, so a non-numeric value
     * throws NumberFormatException rather than InvalidParameterException.
     */
    public static final String TOP = "$top";

    /**
     * Map key for the number of results to skip; it is parsed like TOP and ignored by the
     * no-paging builder.
     */
    public static final String SKIP = "$skip";

    /**
     * Map key whose value parseOrderByString reads, e.g. "name asc, location.name desc".
     */
    public static final String ORDER_BY = "$orderby";

    /**
     * Map key whose value parseFilterString reads into a tree of filters.
     */
    public static final String FILTER = "$filter";

    /**
     * Builds a Query object using the list of request parameters.
     *
     * @param requestParameters map of parameters either from request uri or request query
     * @return query
     */
    public static Query buildFromRequestParameters(Map<String, String> requestParameters) {
        // Paging included: $top and $skip are copied into the Query when present.
        return buildFromRequestParameters(requestParameters, true);
    }

    /**
     * Builds a Query object using the list of request parameters and not including paging parameters (top and skip).
     *
     * @param requestParameters map of parameters either from request uri or request query
     * @return query
     */
    public static Query buildFromRequestParametersNoPaging(Map<String, String> requestParameters) {
        // Only $orderby and $filter are read, so any $top or $skip in the map is not set on the
        // Query by this method.
        return buildFromRequestParameters(requestParameters, false);
    }

    /**
     * Shared builder; a null map yields an empty Query rather than an error, and absent keys leave
     * the matching Query fields untouched.
     */
    private static Query buildFromRequestParameters(Map<String, String> requestParameters, boolean includePaging) {
        Query query = new Query();
        if (requestParameters != null) {
            if (includePaging) {
                if (requestParameters.containsKey(TOP)) {
                    // A value such as "20" becomes 20L, while "abc" or a null value throws
                    // NumberFormatException, which is not wrapped.
                    query.setTop(Long.parseLong(requestParameters.get(TOP)));
                }
                if (requestParameters.containsKey(SKIP)) {
                    query.setSkip(Long.parseLong(requestParameters.get(SKIP)));
                }
            }

            if (requestParameters.containsKey(ORDER_BY)) {
                query.setOrderByList(parseOrderByString(requestParameters.get(ORDER_BY)));
            }

            if (requestParameters.containsKey(FILTER)) {
                // Filter parsing throws InvalidParameterException for malformed text, so a bad
                // $filter aborts the whole build.
                query.setFilter(parseFilterString(requestParameters.get(FILTER)));
            }
        }
        return query;
    }

    /**
     * Converts a Query object into a map of OData request parameters
     *
     * @param query query object to convert
     * @return map of request parameters
     */
    public static Map<String, String> toRequestParameters(Query query) {
        // Inverse of buildFromRequestParameters: TOP and SKIP are written whenever query is
        // non-null, while $orderby and $filter appear only when set; a null query gives an empty
        // map.
        Map<String, String> requestParameters = new HashMap<String, String>();

        if (query != null) {
            requestParameters.put(TOP, String.valueOf(query.getTop()));
            requestParameters.put(SKIP, String.valueOf(query.getSkip()));

            List<Query.OrderBy> orderByList = query.getOrderByList();
            if (orderByList != null && orderByList.size() > 0) {
                // Builds "field dir" pairs joined by commas, e.g. entries for name and
                // location.name give "name <dir>,'location.name' <dir>", where <dir> is the text
                // of getOrderDir().
                String orderByText = "";
                for (int i = 0; i < orderByList.size(); i++) {
                    Query.OrderBy orderBy = orderByList.get(i);
                    if (i > 0) {
                        orderByText += ",";
                    }
                    String orderByField = orderBy.getOrderBy();
                    // Dotted paths are single-quoted; parseOrderByString strips the quotes again,
                    // so the round trip keeps the field name.
                    if (orderByField.contains(".")) {
                        orderByField = "'" + orderByField + "'";
                    }
                    orderByText += orderByField + " " + orderBy.getOrderDir();
                }
                requestParameters.put(ORDER_BY, orderByText);
            }

            Query.QueryFilter filter = query.getFilter();
            if (filter != null) {
                // The whole filter tree is flattened recursively by getFilterString.
                requestParameters.put(FILTER, getFilterString(filter));
            }
        }

        return requestParameters;
    }

    /**
     * Adds the request parameters to a uri using the Query object.   If the uri already contains
     * parameters, then the new parameters will be added in an appropriate way.
     *
     * @param uri   uri to add parameters to
     * @param query query object to convert
     * @return parameterized uri
     */
    public static String addParametersToUri(String uri, Query query) {
        // A null uri or null query returns the uri unchanged.
        if (uri != null && query != null) {
            Map<String, String> requestParameters = toRequestParameters(query);
            // If the uri already has a query string, every new parameter is joined with '&';
            // otherwise the first one gets '?', e.g. "/items?x=1" becomes "/items?x=1&$top=...".
            // Parameter order follows HashMap iteration and is not fixed.
            boolean firstParam = !uri.contains("?");
            for (Map.Entry<String, String> requestParamEntry : requestParameters.entrySet()) {
                uri += firstParam ? "?" : "&";
                // Only values are URL-encoded, so the spaces, quotes and parentheses of a filter
                // survive transport; keys such as $top are appended as they are.
                uri += requestParamEntry.getKey() + "=" + encodeParameterValue(requestParamEntry.getValue());
                firstParam = false;
            }
        }
        return uri;
    }

    private static String encodeParameterValue(String value) {
        try {
            // Java requires every JVM to support UTF-8, so the checked exception is not expected;
            // it is rethrown unchecked to keep callers free of it.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Converts a multi-value map of strings to a single value map by grabbing the first value from the list
     * of values.
     *
     * @param multiValueMap map of strings where the value is a list of strings
     * @return single string value map
     */
    public static Map<String, String> toSingleValueMap(Map<String, List<String>> multiValueMap) {
        // Keys whose list is empty are left out, and values beyond the first are dropped; e.g.
        // {$top:[10,20], $skip:[]} gives {$top:10}.
        Map<String, String> singlevalueMap = new HashMap<String, String>();
        for (String key : multiValueMap.keySet()) {
            List<String> valueList = multiValueMap.get(key);
            if (!valueList.isEmpty()) {
                singlevalueMap.put(key, valueList.get(0));
            }
        }
        return singlevalueMap;
    }

    /**
     * Parses the order by parameters into a List of OrderBy objects.  Each OrderBy object contains a field name to order by and direction.
     * The string is just a comma separated pair consisting of a field name and direction.  The field name can reference a nested field by
     * using the charater "." as a delimiter.
     * <p>
     * Example orderBy strings:   name asc, createdTs desc, location.name
     *
     * @param orderByString Input string containing the comma separated orderBy parameters.
     * @return List of OrderBy objects corresponding to the parameter list.
     */
    private static List<Query.OrderBy> parseOrderByString(String orderByString) {
        // Stays null only when orderByString is null; otherwise either a list is built or an
        // exception is thrown.
        List<Query.OrderBy> orderByList = null;

        if (orderByString != null) {
            // Commas with optional surrounding spaces split the entries, so "name asc , id" yields
            // "name asc" and "id". An empty string still gives one empty segment, which fails the
            // pattern below.
            String[] orderByStringSegments = orderByString.split("\\s*,\\s*");
            if (orderByStringSegments.length > 0) {
                orderByList = new ArrayList<Query.OrderBy>();

                for (String orderByStringSegment : orderByStringSegments) {
                    // Each segment must match entirely: a bare or single-quoted dotted field, then
                    // optionally one space and asc/desc in any case. On a match getRegexGroups
                    // returns both groups, with the direction null when absent; otherwise it
                    // returns an empty list, which the size check rejects.
                    List<String> orderByStringParts = getRegexGroups(orderByStringSegment, "([\\w\\.]+|'[\\w\\.\\s]+')(?:\\s(asc|desc))?");
                    if (orderByStringParts.size() < 1 || orderByStringParts.size() > 2) {
                        throw new InvalidParameterException("Invalid order by segment found.  Expected a field name followed by an optional order by direction.  Order by segment: " + orderByStringSegment);
                    }
                    // Quotes are only delimiters; "'location.name' desc" yields the field
                    // location.name.
                    String fieldName = orderByStringParts.get(0).replace("'", "");
                    validateFieldNamePath(fieldName);
                    Query.OrderBy orderBy = new Query.OrderBy();
                    orderBy.setOrderBy(fieldName);
                    // With no direction given, orderDir is not set by this method.
                    if (orderByStringParts.size() > 1 && orderByStringParts.get(1) != null) {
                        // lookup receives the text as written, e.g. "DESC" when the caller used
                        // upper case; a null result is reported as unsupported.
                        Query.OrderBy.OrderDir orderDir = Query.OrderBy.OrderDir.lookup(orderByStringParts.get(1));
                        if (orderDir == null) {
                            throw new InvalidParameterException("Unsupported order by direction: " + orderByStringParts.get(1));
                        }
                        orderBy.setOrderDir(orderDir);
                    }
                    orderByList.add(orderBy);
                }
            }
        }

        return orderByList;
    }

    /**
     * Parses the filter parameter into a QueryFilter.  Each filter segment becomes a QueryFilter object containing the filter operation, field name,
     * and any filter values.  This also supports filter groupings, filters separated by AND and OR where those filters are enclosed in parentheses.
     * <p>
     * The field name can reference a nested field by using the charater "." as a delimiter.
     * <p>
     * Example for grouped filters: (name eq 'valueA' and orders gt 5) or (name eq 'valueD' and orders gt 7)
     *
     * @param filterString Input string containing the filter parameters.
     * @return QueryFilter corresponding to the string.
     */
    private static Query.QueryFilter parseFilterString(String filterString) {
        // Null or blank text returns null, meaning no filter.
        Query.QueryFilter queryFilter = null;
        if (filterString != null && !filterString.trim().isEmpty()) {
            // Two alternatives: a function call such as in(status, 'a', 'b'), matched up to the
            // first closing parenthesis, or a comparison such as orders gt 5 or 'location.name' eq
            // 'x'. A quoted comparison value runs to the next single quote.
            String pattern = "(contains|startswith|endswith|between|in|isnull|isnotnull)\\(.+?\\)|([\\w\\.]+|'[\\w\\.\\s]+')\\s(eq|ne|gt|ge|lt|le)\\s([\\w\\.]+|'.*?')";

            // Every segment found, in text order; each segment's position in queryFilterList is
            // the index used for it below.
            List<String> filterSegments = getRegexMatches(filterString, pattern);
            if (filterSegments == null || filterSegments.isEmpty()) {
                throw new InvalidParameterException("Invalid characters found in filter parameter: " + filterString);
            }
            List<Query.QueryFilter> queryFilterList = new ArrayList<Query.QueryFilter>();

            for (String filterSegment : filterSegments) {
                Query.QueryFilter queryFilterSegment = getQueryFilterFromFilterSegment(filterSegment);
                if (queryFilterSegment != null) {
                    queryFilterList.add(queryFilterSegment);
                }
            }

            // Each matched segment is replaced by its index, turning "(name eq 'a' and orders gt
            // 5) or (name eq 'd' and orders gt 7)" into "(0 and 1) or (2 and 3)".
            String filterGrouping = replaceWithIndex(filterString, pattern);

            if (queryFilterList.size() == 1) {
                // With one segment, only digits, whitespace and lowercase and/or may remain; any
                // other text, such as surrounding words, is rejected.
                String extraStuff = filterGrouping.replaceAll("[0-9]|\\s|and|or", "");
                if (!"".equals(extraStuff)) {
                    throw new InvalidParameterException("Invalid characters found in filter parameter: " + extraStuff);
                }
                queryFilter = queryFilterList.get(0);
            } else {
                // Innermost groups are folded first. The first ')' and the nearest '(' before it
                // bound a group, which is replaced in the text by the index its combined filter
                // will take: the current list size, because each pass appends exactly one entry.
                // In the example, "0 and 1" becomes AND group 4 with text "4 or (2 and 3)", then
                // "2 and 3" becomes group 5 with text "4 or 5", and with no parentheses left "4 or
                // 5" becomes OR group 6.
                boolean groupingsFound = true;
                while (groupingsFound) {

                    String filterGroup;

                    int rightParenLoc = filterGrouping.indexOf(")");
                    if (rightParenLoc != -1) {
                        int leftParenLoc = filterGrouping.lastIndexOf("(", rightParenLoc);
                        filterGroup = filterGrouping.substring(leftParenLoc + 1, rightParenLoc);  //text within parens (with indexes)
                        filterGrouping = filterGrouping.substring(0, leftParenLoc) + queryFilterList.size() + filterGrouping.substring(rightParenLoc + 1);  //replace grouping with query filter index
                    } else {
                        filterGroup = filterGrouping;
                        groupingsFound = false;
                    }

                    // Inside a group only indexes, whitespace and lowercase and/or are allowed, so
                    // uppercase AND/OR or a leftover '(' from unbalanced input fails here.
                    String extraStuff = filterGroup.replaceAll("[0-9]|\\s|and|or", "");
                    if (!"".equals(extraStuff)) {
                        throw new InvalidParameterException("Invalid characters found in filter grouping: " + extraStuff);
                    }
                    // No precedence between junctions is applied, so text such as "0 and 1 or 2"
                    // must be split with explicit parentheses.
                    if (filterGroup.contains("and") && filterGroup.contains("or")) {
                        throw new InvalidParameterException("Invalid filter parameter found.  Can not have AND and OR in same grouping.");
                    }

                    // Indexes are read back from the group text; multi-digit indexes such as 12
                    // stay whole.
                    List<String> indexes = getRegexMatches(filterGroup, "[0-9]+");
                    if (indexes.size() == 1) {
                        //group contains only one queryFilter, so just move that one to the end of the list
                        queryFilterList.add(queryFilterList.get(Integer.parseInt(indexes.get(0))));
                    } else {
                        Query.QueryGroupFilter.QueryGroupJunction junction;
                        // After the mixing check a group holds only one kind of junction, so the
                        // presence of "or" decides it.
                        if (filterGroup.contains("or")) {
                            junction = Query.QueryGroupFilter.QueryGroupJunction.OR;
                        } else {
                            junction = Query.QueryGroupFilter.QueryGroupJunction.AND;
                        }
                        Query.QueryGroupFilter queryGroupFilter = new Query.QueryGroupFilter(junction);
                        //group contains more than one queryFilter, so combine them into a group filter
                        for (String index : indexes) {
                            queryGroupFilter.addFilter(queryFilterList.get(Integer.parseInt(index)));
                        }
                        queryFilterList.add(queryGroupFilter);
                    }
                }
                // The last entry appended is the outermost group or filter, i.e. the root of the
                // tree.
                queryFilter = queryFilterList.get(queryFilterList.size() - 1);
            }
        }

        return queryFilter;
    }

    /**
     * Builds one leaf filter from a segment found by parseFilterString; function syntax and
     * comparison syntax are handled separately.
     */
    private static Query.QueryFilter getQueryFilterFromFilterSegment(String filterSegment) {
        Query.QueryFilter queryFilter;
        // if the filter expression uses the method with parens format
        if (filterSegment.matches("^\\w+\\(.*")) {

            // The operator is the word before the first '(' and the arguments run to the first
            // ')'.
            int leftParenLoc = filterSegment.indexOf("(");
            String operator = filterSegment.substring(0, leftParenLoc);
            int segmentStart = leftParenLoc + 1;
            int rightParenLoc = filterSegment.indexOf(")");

            if (rightParenLoc < segmentStart) {
                throw new InvalidParameterException("Invalid filter segment found.  Unbalanced parentheses found: " + filterSegment);
            }

            // Arguments are comma-separated with optional spaces; the first is the field and the
            // rest are values. E.g. "between(age, 18, 65)" gives field age and values 18L and 65L.
            String segmentSubParts[] = filterSegment.substring(segmentStart, rightParenLoc).split("\\s*,\\s*");
            if (segmentSubParts.length == 0) {
                throw new InvalidParameterException("Invalid filter segment found.  No parameters found within parentheses: " + filterSegment);
            }
            String fieldName = segmentSubParts[0].replace("'", "");
            validateFieldNamePath(fieldName);
            List<Object> filterValues = new ArrayList<Object>();
            if (segmentSubParts.length > 1) {
                for (int i = 1; i < segmentSubParts.length; i++) {
                    String filterValueString = segmentSubParts[i];
                    // Unquoted values must be a boolean or a number before conversion.
                    validateFilterValue(filterValueString);

                    Object filterValue = convertValueToType(filterValueString);
                    filterValues.add(filterValue);
                }
            }

            // Operator names compare case-insensitively, like the regex that found them, and each
            // operator checks its own value count.
            if ("startswith".equalsIgnoreCase(operator)) {
                if (filterValues.size() != 1) {
                    throw new InvalidParameterException("Invalid filter segment found. Expected one filter value: " + filterSegment);
                }
                queryFilter = new Query.QueryStartsWithFilter(fieldName, (String) filterValues.get(0));
            } else if ("endswith".equalsIgnoreCase(operator)) {
                if (filterValues.size() != 1) {
                    throw new InvalidParameterException("Invalid filter segment found. Expected one filter value: " + filterSegment);
                }
                queryFilter = new Query.QueryEndsWithFilter(fieldName, (String) filterValues.get(0));
            } else if ("contains".equalsIgnoreCase(operator)) {
                if (filterValues.size() != 1) {
                    throw new InvalidParameterException("Invalid filter segment found. Expected one filter value: " + filterSegment);
                }
                queryFilter = new Query.QueryContainsFilter(fieldName, (String) filterValues.get(0));
            } else if ("between".equalsIgnoreCase(operator)) {
                if (filterValues.size() != 2) {
                    throw new InvalidParameterException("Invalid filter segment found. Expected two filter values: " + filterSegment);
                }
                queryFilter = new Query.QueryBetweenFilter(fieldName, filterValues.get(0), filterValues.get(1));
            } else if ("in".equalsIgnoreCase(operator)) {
                // in needs at least one value; e.g. in(status, 'a') is accepted.
                if (filterValues.size() == 0) {
                    throw new InvalidParameterException("Invalid filter segment found. Expected at least one filter value: " + filterSegment);
                }
                queryFilter = new Query.QueryInFilter(fieldName, filterValues);
            } else if ("isnull".equalsIgnoreCase(operator)) {
                if (filterValues.size() != 0) {
                    throw new InvalidParameterException("Invalid filter segment found. Expected zero filter values: " + filterSegment);
                }
                queryFilter = new Query.QueryIsNullFilter(fieldName);
            } else if ("isnotnull".equalsIgnoreCase(operator)) {
                if (filterValues.size() != 0) {
                    throw new InvalidParameterException("Invalid filter segment found. Expected zero filter values: " + filterSegment);
                }
                queryFilter = new Query.QueryIsNotNullFilter(fieldName);
            } else {
                throw new InvalidParameterException("Invalid filter operator found: " + filterSegment);
            }
        } else {

            // Comparison form: field, operator and value separated by single spaces. All three
            // groups are required for a full match, so any size other than 3 means the segment did
            // not match.
            List<String> filterSegmentParts = getRegexGroups(filterSegment, "([\\w\\.]+|'[\\w\\.\\s]+')\\s(eq|ne|gt|ge|lt|le)\\s([\\w\\.]+|'.*?')");
            if (filterSegmentParts.size() != 3) {
                throw new InvalidParameterException("Invalid filter segment found.  Expected 3 parameters: " + filterSegment);
            }
            String fieldName = filterSegmentParts.get(0).replace("'", "");
            validateFieldNamePath(fieldName);
            String operator = filterSegmentParts.get(1);
            String filterValueString = filterSegmentParts.get(2);
            validateFilterValue(filterValueString);

            // Conversion gives e.g. 5L for "5", 5.5 for "5.5", a Boolean for "true", and a Date or
            // String for quoted text.
            Object filterValue = filterValueString != null ? convertValueToType(filterValueString) : null;

            if ("eq".equalsIgnoreCase(operator)) {
                queryFilter = new Query.QueryEQFilter(fieldName, filterValue);
            } else if ("ne".equalsIgnoreCase(operator)) {
                queryFilter = new Query.QueryNEFilter(fieldName, filterValue);
            } else if ("gt".equalsIgnoreCase(operator)) {
                queryFilter = new Query.QueryGTFilter(fieldName, filterValue);
            } else if ("ge".equalsIgnoreCase(operator)) {
                queryFilter = new Query.QueryGEFilter(fieldName, filterValue);
            } else if ("lt".equalsIgnoreCase(operator)) {
                queryFilter = new Query.QueryLTFilter(fieldName, filterValue);
            } else if ("le".equalsIgnoreCase(operator)) {
                queryFilter = new Query.QueryLEFilter(fieldName, filterValue);
            } else {
                throw new InvalidParameterException("Invalid filter operator found: " + filterSegment);
            }

        }

        return queryFilter;
    }


    /**
     * Converts a QueryFilter to a String.
     *
     * @param filter input QueryFilter
     * @return String representation of the QueryFilter
     */
    private static String getFilterString(Query.QueryFilter filter) {
        // Recursive inverse of the parser: each filter type is written back in the syntax
        // parseFilterString accepts.
        String filterString = "";

        String fieldName = filter.getFieldName();
        // Dotted paths are quoted, e.g. 'location.name' eq 'x', and the parser strips these
        // quotes.
        if (fieldName != null && fieldName.contains(".")) {
            fieldName = "'" + fieldName + "'";
        }

        // Groups are tested first. Their members are rendered recursively and joined by the
        // lowercased junction, matching the lowercase-only and/or the parser accepts.
        if (filter instanceof Query.QueryGroupFilter) {
            List<Query.QueryFilter> filterList = ((Query.QueryGroupFilter) filter).getFilterList();
            // Only groups of two or more get parentheses, e.g. AND of a eq 1 and b eq 2 gives "(a
            // eq 1 and b eq 2)"; a one-member group renders as its member alone.
            if (filterList.size() > 1) {
                filterString += "(";
            }
            for (int i = 0; i < filterList.size(); i++) {
                Query.QueryFilter nestedFilter = filterList.get(i);
                if (i > 0) {
                    filterString += " " + ((Query.QueryGroupFilter) filter).getJunction().toString().toLowerCase() + " ";
                }
                filterString += getFilterString(nestedFilter);
            }
            if (filterList.size() > 1) {
                filterString += ")";
            }
        } else if (filter instanceof Query.QueryEQFilter) {
            filterString = fieldName + " eq " + convertValueToString(((Query.QueryEQFilter) filter).getFieldValue());
        } else if (filter instanceof Query.QueryNEFilter) {
            filterString = fieldName + " ne " + convertValueToString(((Query.QueryNEFilter) filter).getFieldValue());
        } else if (filter instanceof Query.QueryLTFilter) {
            // Upper-bound comparisons read getHighValue and lower-bound ones read getLowValue.
            filterString = fieldName + " lt " + convertValueToString(((Query.QueryLTFilter) filter).getHighValue());
        } else if (filter instanceof Query.QueryGTFilter) {
            filterString = fieldName + " gt " + convertValueToString(((Query.QueryGTFilter) filter).getLowValue());
        } else if (filter instanceof Query.QueryLEFilter) {
            filterString = fieldName + " le " + convertValueToString(((Query.QueryLEFilter) filter).getHighValue());
        } else if (filter instanceof Query.QueryGEFilter) {
            filterString = fieldName + " ge " + convertValueToString(((Query.QueryGEFilter) filter).getLowValue());
        } else if (filter instanceof Query.QueryInFilter) {
            List<?> valueList = ((Query.QueryInFilter) filter).getList();
            filterString += "in(" + fieldName;
            for (Object value : valueList) {
                filterString += ", " + convertValueToString(value);
            }
            filterString += ")";
        } else if (filter instanceof Query.QueryBetweenFilter) {
            filterString += "between(" + fieldName + ", " + convertValueToString(((Query.QueryBetweenFilter) filter).getLowValue()) + ", " + convertValueToString(((Query.QueryBetweenFilter) filter).getHighValue()) + ")";
        } else if (filter instanceof Query.QueryIsNullFilter) {
            filterString += "isnull(" + fieldName + ")";
        } else if (filter instanceof Query.QueryIsNotNullFilter) {
            filterString += "isnotnull(" + fieldName + ")";
        } else if (filter instanceof Query.QueryStartsWithFilter) {
            filterString += "startswith(" + fieldName + ", '" + ((Query.QueryStartsWithFilter) filter).getFieldValue() + "')";
        } else if (filter instanceof Query.QueryEndsWithFilter) {
            filterString += "endswith(" + fieldName + ", '" + ((Query.QueryEndsWithFilter) filter).getFieldValue() + "')";
        } else if (filter instanceof Query.QueryContainsFilter) {
            filterString += "contains(" + fieldName + ", '" + ((Query.QueryContainsFilter) filter).getFieldValue() + "')";
        }

        return filterString;
    }

    /**
     * Replaces the i-th case-insensitive match of the pattern with the number i, e.g. "a eq 1 or b
     * eq 2" becomes "0 or 1". Matching runs on the unmodified input, so edits to result do not
     * disturb the matcher.
     */
    private static String replaceWithIndex(String input, String pattern) {
        Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(input);
        String result = input;

        int i = 0;
        while (matcher.find()) {
            String match = input.substring(matcher.start(), matcher.end());
            String replace = Integer.toString(i);
            result = result.replace(match, replace);
            i++;
        }
        return result;
    }

    /**
     * Collects every non-overlapping case-insensitive match in order; no match gives an empty
     * list, never null.
     */
    private static List<String> getRegexMatches(String input, String pattern) {
        List<String> results = new ArrayList<String>();

        Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(input);
        while (matcher.find()) {
            String match = input.substring(matcher.start(), matcher.end());
            results.add(match);
        }
        return results;
    }



    /**
     * Requires the whole input to match. On success it returns every capturing group in order,
     * with null for optional groups that did not take part; on failure it returns an empty list.
     */
    private static List<String> getRegexGroups(String input, String pattern) {
        List<String> results = new ArrayList<String>();

        Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(input);
        if (matcher.matches()) {
            for (int groupIndex = 1; groupIndex <= matcher.groupCount(); groupIndex++) {
                results.add(matcher.group(groupIndex));
            }
        }
        return results;
    }

    private static void validateFieldNamePath(String fieldNamePath) {
        boolean isValid = true;
        // A null path passes; "a.b" passes while ".a", "a." and "a..b" are rejected.
        if (fieldNamePath != null && (fieldNamePath.startsWith(".") || fieldNamePath.endsWith(".") || fieldNamePath.contains(".."))) {
            isValid = false;
        }

        if (!isValid) {
            throw new InvalidParameterException("Invalid field name path: " + fieldNamePath + "  A period is used to separate each field name within the field name path and cannot be used at the beginning or end of the path. ");
        }
    }

    private static void validateFilterValue(String filterValue) {
        // Only unquoted values are checked. Accepted forms are true/false in any case, a decimal
        // when a '.' is present, and otherwise a whole number; e.g. unquoted abc fails the Long
        // parse and is told to be quoted.
        if (filterValue != null && !filterValue.contains("'")) {
            String filterValueCleaned = filterValue.replace("'", "");
            boolean isValid = true;
            if ("true".equals(filterValueCleaned.toLowerCase())) {
            } else if ("false".equals(filterValueCleaned.toLowerCase())) {
            } else if (filterValueCleaned.contains(".")) {
                try {
                    Double.valueOf(filterValueCleaned);
                } catch (NumberFormatException e) {
                    isValid = false;
                }
            } else {
                try {
                    Long.valueOf(filterValueCleaned);
                } catch (NumberFormatException e) {
                    isValid = false;
                }
            }

            if (isValid == false) {
                throw new InvalidParameterException("Filter values containing strings or dates must be single quoted: " + filterValue);
            }
        }
    }

    /**
     * Picks the Java type from the text. A quoted value becomes a Date when DateTimeUtils parses
     * it as ISO-8601, else the unquoted String; true/false in any case become a Boolean; text with
     * '.' becomes a Double; anything else a Long. The generic return lets callers assign without a
     * cast.
     */
    private static <T> T convertValueToType(String filterValueString) {

        if (filterValueString.contains("'")) {
            // Every single quote is removed, not only the outer pair.
            filterValueString = filterValueString.replaceAll("'", "");
            Object date = DateTimeUtils.getDateFromIso8601String(filterValueString);
            if (date == null) {
                date = filterValueString;
            }
            return (T) date;
        } else if ("true".equals(filterValueString.toLowerCase())) {
            return (T) (Boolean) true;
        } else if ("false".equals(filterValueString.toLowerCase())) {
            return (T) (Boolean) false;

        } else if (filterValueString.contains(".")) {
            try {
                return (T) Double.valueOf(filterValueString);
            } catch (NumberFormatException e) {
                throw new InvalidParameterException("Filter values containing strings or dates must be single quoted: " + filterValueString);
            }
        } else {
            try {
                // E.g. "42" gives 42L.
                return (T) Long.valueOf(filterValueString);
            } catch (NumberFormatException e) {
                throw new InvalidParameterException("Filter values containing strings or dates must be single quoted: " + filterValueString);
            }
        }
    }

    /**
     * Counterpart of convertValueToType: numbers and booleans are written bare, dates as quoted
     * ISO-8601 timestamps and anything else quoted. The parser then reads numbers and booleans
     * back as such and quoted text as a Date or String; e.g. 5L gives "5" and "abc" gives "'abc'".
     */
    private static String convertValueToString(Object value) {
        String valueString;
        if (value instanceof Long) {
            valueString = String.valueOf(value);
        } else if (value instanceof Double) {
            valueString = String.valueOf(value);
        } else if (value instanceof Boolean) {
            valueString = String.valueOf(value);
        } else if (value instanceof Date) {
            valueString = "'" + DateTimeUtils.getIso8601TimeStamp((Date) value) + "'";
        } else {
            valueString = "'" + String.valueOf(value) + "'";
        }
        return valueString;
    }

}
