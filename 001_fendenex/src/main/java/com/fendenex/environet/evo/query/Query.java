/*
 * Filters, sorts and pages an in-memory list of objects by field name. A Query holds a filter
 * tree, a list of sort keys, skip and top; execute runs filterList, then orderList, then pageList,
 * and counts the matches before the page is cut. Leaf filters read a field's values through
 * QueryFieldService and test each one through compareValues, which coerces the filter value to the
 * field value's type. QueryGroupFilter nodes combine their children with AND or OR. Resolved field
 * paths are cached per field name for the life of the Query, and exclusion flags are cached per
 * filterList call. The prefiltering methods pull equality and in-list values for one field out of
 * the tree so callers can narrow their data before running the whole query.
 */
package com.fendenex.environet.evo.query;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Query {
	/**
	 * Page size. A value of 0 means no limit, so pageList returns the list untouched and ignores
	 * skip as well. Negative values are accepted here but make pageList throw.
	 */
	private long top = 0;
	/**
	 * Number of leading items that pageList drops; it is applied only when top is above 0.
	 */
	private long skip = 0;
	/**
	 * Sort keys in priority order. When this is null or empty, orderList returns its input as it
	 * is.
	 */
	private List<OrderBy> orderByList;
	
	/**
	 * Root of the filter tree: either a single leaf filter or a QueryGroupFilter that nests
	 * others. When it is null, every item passes.
	 */
	private QueryFilter filter;
	
	/**
	 * Cache of resolved field paths by field name. It lives as long as this Query, so a path built
	 * from the class of the first item seen for a name is reused for every later item and call.
	 */
	private Map<String, List<FieldEntry>> fieldEntryPathMap = new HashMap<>();
	/**
	 * Per-call cache of whether a field path is excluded. filterList replaces it on each call
	 * because the exclusion groups passed in can differ between calls.
	 */
	private Map<String, Boolean> fieldPathExclusions = new HashMap<>();
	
	/**
	 * Captures the run of zeros at the start of a string; it is used to break ties between strings
	 * that compare equal as numbers.
	 */
	private static Pattern leadingZeroPattern = Pattern.compile("^(0+)");
	
	
	public long getTop() {
		return top;
	}
	public void setTop(long top) {
		this.top = top;
	}
	public long getSkip() {
		return skip;
	}
	public void setSkip(long skip) {
		this.skip = skip;
	}
	
	public List<OrderBy> getOrderByList() {
		return orderByList;
	}
	public void setOrderByList(List<OrderBy> orderByList) {
		this.orderByList = orderByList;
	}
	
	public QueryFilter getFilter() {
		return filter;
	}
	public void setFilter(QueryFilter filter) {
		this.filter = filter;
	}
	/**
	 * Returns null when the query has no filter, and otherwise whatever the filter tree yields,
	 * which may be an empty list, so callers must handle both.
	 */
	public List<QueryFilter> getFiltersForPrefiltering(String fieldName) {
		List<QueryFilter> filterList = null;
		if (filter != null) {
			filterList = filter.getFiltersForPrefiltering(fieldName);
		}
		return filterList;
	}
	/**
	 * True only when the tree gives at least one prefilterable filter for the field; this folds
	 * the null and empty cases of getFiltersForPrefiltering together.
	 */
	public boolean hasFilterForPreFiltering(String fieldName) {
		boolean ret = false;
		List<QueryFilter> filterList = getFiltersForPrefiltering(fieldName);
		if (filterList != null && !filterList.isEmpty()) {
			ret =  true;
		}
		
		return ret;
	}
	
	/**
	 * Adds a filter to the query, combining with an existing filter if one exists.
	 */
	public void addFilter(QueryFilter filter, QueryGroupFilter.QueryGroupJunction junction) {
		// A null filter or a null junction leaves the query unchanged rather than failing.
		if (filter == null || junction == null) {
			return;
		}
		
		if (this.filter == null) {
			this.filter = filter;
		} else {
			// When the root is already a group with the same junction, the new filter is appended
			// to it; otherwise the old root and the new filter are wrapped in a fresh group. For
			// example, root A followed by addFilter(B, AND) gives AND[A, B], and a further
			// addFilter(C, OR) then gives OR[AND[A, B], C].
			if (this.filter instanceof QueryGroupFilter && ((QueryGroupFilter)this.filter).getJunction().equals(junction)) {
				((QueryGroupFilter)this.filter).addFilter(filter);
			} else {
				QueryGroupFilter qgf = new QueryGroupFilter(junction);
				qgf.addFilter(this.filter);
				qgf.addFilter(filter);
				this.filter = qgf;
			}
		}
	}
	
	/**
	 * Looks up the path for a field name in the given cache and builds it from the prototype's
	 * class only on a miss, so the prototype must not be null. A null result from the builder is
	 * cached and reused like any other result.
	 */
	private static <T> List<FieldEntry> getFieldEntryPath(String fieldName, T prototype, Map<String, List<FieldEntry>> fieldEntryPathMap) {
		List<FieldEntry> fieldEntryPath;
		if (fieldEntryPathMap.containsKey(fieldName)) {
			fieldEntryPath = fieldEntryPathMap.get(fieldName);
		} else {
			fieldEntryPath = QueryFieldService.buildFieldPathToTargetField(fieldName, prototype.getClass());
			fieldEntryPathMap.put(fieldName, fieldEntryPath);
		}
		return fieldEntryPath;
	}
	
	/**
	 * Resolves the path through the same cache first, then caches the excluded flag per field
	 * name, so the exclusion check runs once per name per filterList call.
	 */
	private static <T> boolean isFieldPathExcluded(String fieldName, T prototype, QueryExtensionGroup.Group[] exclusionGroups, Map<String, List<FieldEntry>> fieldEntryPathMap, Map<String, Boolean> fieldPathExclusions) {
		List<FieldEntry> fieldEntryPath = getFieldEntryPath(fieldName, prototype, fieldEntryPathMap);
		boolean exclusion;
		if (fieldPathExclusions.containsKey(fieldName)) {
			exclusion = fieldPathExclusions.get(fieldName);
		} else {
			exclusion = QueryFieldService.isFieldPathExcluded(fieldEntryPath, prototype.getClass(), exclusionGroups);
			fieldPathExclusions.put(fieldName, exclusion);
		}
		return exclusion;
	}
	
	/**
	 * Executes the query against a list of objects and returns the filtered, ordered, and paged set.
	 */
	public <T> QueryResult<T> execute(List<T> list) {
		QueryResult<T> result = new QueryResult<T>();
		List<T> filteredList = filterList(list);
		// The total is taken after filtering but before paging, so it counts every match rather
		// than only the items on the returned page.
		result.setTotalCount(filteredList.size());
		
		// Ordering must come before paging so that skip and top cut the sorted sequence.
		List<T> orderedList = orderList(filteredList);
		List<T> limitedList = pageList(orderedList);
		result.setResults(limitedList);
		return result;
	}
	
	/**
	 * Executes the query against a list of objects; a null query returns the whole list.
	 */
	public static <T> QueryResult<T> executeQuery(Query query, List<T> list) {
		// A null query becomes an empty Query with no filter, no ordering and top 0, so the result
		// holds the whole list and its size as the total.
		return (query == null ? new Query() : query).execute(list);
	}

	/**
	 * The values a field may have under this query's equality and in-list filters, so that callers
	 * can load only those items before the whole query runs in memory. Null when the field has no
	 * such filters, or has another kind of filter, or a value that is not of the given type.
	 */
	public <T> List<T> getAllowedPrefilterValues(String fieldName, Class<T> valueClass) {
		List<QueryFilter> filterList = getFiltersForPrefiltering(fieldName);
		if (filterList == null || filterList.isEmpty()) {
			return null;
		}
		List<T> values = new ArrayList<T>();
		for (QueryFilter filter : filterList) {
			List<?> filterValues;
			// Each equality filter adds one value and each in-list filter adds all of its values,
			// in filter order and with duplicates kept. For example, EQ(x, 1) and IN(x, [1, 2])
			// under AND give [1, 1, 2].
			if (filter instanceof QueryEQFilter) {
				filterValues = Collections.singletonList(((QueryEQFilter) filter).getFieldValue());
			} else if (filter instanceof QueryInFilter) {
				filterValues = ((QueryInFilter) filter).getList();
			} else {
				// Any other kind of filter on the field, such as a range, means the allowed set
				// cannot be listed, so the whole answer becomes null.
				return null;
			}
			for (Object value : filterValues) {
				// A single value of the wrong type voids the whole list rather than being skipped.
				if (!valueClass.isInstance(value)) {
					return null;
				}
				values.add(valueClass.cast(value));
			}
		}
		return values;
	}

	/**
	 * Filters the list according to the filter provided in the Query.  Returns a new list with matching items, does not modify the original list.
	 * If the Query has no filter, the passed in list itself is returned.
	 */
	public <T> List<T> filterList(List<T> list, QueryExtensionGroup.Group... exclusionGroups) {
		List<T> filteredList = null;
		
		// Reset before matching so that exclusion flags from a call with other exclusion groups
		// are not reused; the field path cache is kept.
		fieldPathExclusions = new HashMap<String, Boolean>();
			
		// With no filter, the input is returned as it is, even when it is null. With a filter and
		// a null list, the result is null.
		if (filter == null) {
			filteredList = list;
		} else if (list != null) {
			filteredList = new ArrayList<T>();
			for (T item : list) {
				// Every item is tested against the whole tree, and the two caches are shared so
				// that paths and exclusion flags are resolved once per field name.
				if (filter.matchesFilter(item, exclusionGroups, fieldEntryPathMap, fieldPathExclusions)) {
					filteredList.add(item);
				}
			}
		}
		
		return filteredList;
	}
	
	/**
	 * Runs the item through filterList as a one-item list, so it follows the same rules and also
	 * resets the exclusion cache as a side effect. With no filter, any item matches.
	 */
	public <T> boolean isFilterMatch(T item, QueryExtensionGroup.Group... exclusionGroups) {
		boolean match = false;
		List<T> list = new ArrayList<T>();
		list.add(item);
		list = filterList(list, exclusionGroups);
		if (list != null && !list.isEmpty()) {
			match = true;
		}
		return match;
	}
	
	/**
	 * Reorders the list according to orderBy fields in the Query.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> orderList(final List<T> list) {
		// Lists of zero or one item, or a query with no sort keys, come back as the same object.
		// Otherwise the result is a new fixed-size list backed by a sorted copy, and the input is
		// left untouched.
		List<T> orderedList = list;
		if (orderByList != null && !orderByList.isEmpty() && list != null && list.size() > 1) {
			// Holds sort key values per item, keyed by item and then by orderBy index. Items that
			// are equal by equals and hashCode share one entry, so the first such item's values
			// serve for both.
			final Map<T, Map<Integer, Object>> itemOrderByFieldValueMap = new HashMap<T, Map<Integer, Object>>();
			
			// cache the orderBy values
			for (T item : list) {
				for (int field=0; field<orderByList.size(); field++) {
					OrderBy order = orderByList.get(field);
					OrderBy.OrderDir dir = order.getOrderDir();
					
					// Each value is computed once here so that the comparator, which is called
					// many times during the sort, only reads the map.
					if (!itemOrderByFieldValueMap.containsKey(item)) {
						itemOrderByFieldValueMap.put(item, new HashMap<Integer, Object>());
					}
					if (!itemOrderByFieldValueMap.get(item).containsKey(field)) {
						itemOrderByFieldValueMap.get(item).put(field, getOrderByComparisonFieldValue(order.getOrderBy(), item, dir));
					}
				}
			}
			
			// Sorting a copied array keeps the input list unchanged. Arrays.asList then wraps that
			// array, so the returned list cannot grow or shrink.
			Object[] array = list.toArray();
			Arrays.parallelSort(array, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					// Starts at the first sort key; compareItemsForOrderBy falls through to later
					// keys on ties.
					return compareItemsForOrderBy((T)o1, (T)o2, itemOrderByFieldValueMap, 0);
				}
			});
			orderedList =  (List<T>) Arrays.asList(array);
		}
		
		return orderedList;
	}
	
	/**
	 * Compares two items on the sort key at orderByIndex and recurses to the next key on a tie;
	 * past the last key the items count as equal. Null items go first for ASC and last for DESC.
	 * Items that are equal by equals return 0 at once, without reading their values.
	 */
	private <T> int compareItemsForOrderBy(T o1, T o2, Map<T, Map<Integer, Object>> valueMap, int orderByIndex) {
		int retval = 0;
		
		if (orderByList != null && orderByIndex < orderByList.size()) {
			OrderBy.OrderDir dir = orderByList.get(orderByIndex).getOrderDir();
			
			if (o1 == null && o2 == null) {
				retval = 0;
			} else if (o1 == null) {
				retval = dir == OrderBy.OrderDir.ASC ? -1 : 1;
			} else if (o2 == null) {
				retval = dir == OrderBy.OrderDir.ASC ? 1 : -1;
			} else if (o1.equals(o2)) {
				retval = 0;
			} else {
				// Values come from the cache built in orderList. An item missing from it reads as
				// null, which compareValues places before any non-null value.
				Object v1 = getItemOrderByFieldValue(valueMap, o1, orderByIndex);
				Object v2 = getItemOrderByFieldValue(valueMap, o2, orderByIndex);
				
				retval = compareValuesForOrderBy(v1, v2);
				// DESC simply negates the ascending result, so null values end up last in
				// descending order.
				retval = dir == OrderBy.OrderDir.DESC ? -retval : retval;
				
				if (retval == 0) {
					retval = compareItemsForOrderBy(o1, o2, valueMap, orderByIndex+1);
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Returns null both when the item has no cached entry and when the cached value is itself
	 * null, and the comparison treats the two cases alike.
	 */
	private <T> Object getItemOrderByFieldValue(Map<T, Map<Integer, Object>> valueMap, T item, int orderByIndex) {
		Object value = null;
		
		if (valueMap.containsKey(item)) {
			Map<Integer, Object> map = valueMap.get(item);
			if (map.containsKey(orderByIndex)) {
				value = map.get(orderByIndex);
			}
		}
		
		return value;
	}
	
	/**
	 * Limits the list according to the skip and top values in the query.
	 * Note this method will return an empty list if skip is past the end of the list,
	 * and the list itself if top is 0.  The original list will not be modified.
	 */
	public <T> List<T> pageList(List<T> list) {
		// Starts empty, so a skip at or past the end, or a null or empty list with top above 0,
		// returns an empty list.
		List<T> limitedList = new ArrayList<T>();
		if (skip < 0) {
			throw new InvalidParameterException("Skip cannot be less than 0. Invalid skip parameter found: " + skip);
		}
		if (top < 0) {
			throw new InvalidParameterException("Top cannot be less than 0. Invalid top parameter found: " + top);
		}
	
		// A top of 0 returns the input unchanged, skip included, and passes a null list through as
		// null.
		if (top == 0) {
			limitedList = list;
		} else if (list != null && list.size() > 0){
			if (skip < list.size()) {
				// Returns a subList view of the input rather than a copy, so later changes to the
				// input show through. For example, with size 12, skip 10 and top 5, this gives
				// subList(10, 12), which holds two items.
				limitedList = list.subList((int) Math.min(skip, list.size()-1), (int) Math.min(skip+top, list.size()));
			}
		}
		
		return limitedList;
	}
	
	/**
	 * Reduces a field that yields several values to one sort key: the smallest for ASC and the
	 * largest for DESC. With values [3, 1, 2], the key is 1 ascending and 3 descending. A missing
	 * path or no values gives a null key.
	 */
	private <T> Object getOrderByComparisonFieldValue(String fieldName, T prototype, OrderBy.OrderDir orderDir) {
		Object compValue = null;
		List<FieldEntry> fieldEntryPath = getFieldEntryPath(fieldName, prototype, fieldEntryPathMap);

		if (fieldEntryPath != null && !fieldEntryPath.isEmpty()) {
			List<Object> values = QueryFieldService.getValuesFromFieldPath(fieldName, fieldEntryPath, 0, prototype, ValueTransformer.Operation.ORDER);
			if (values != null) {
				for (Object value : values) {
					if (compValue == null) {
						compValue = value;
					} else if (orderDir == OrderBy.OrderDir.ASC) {
						if (compareValuesForOrderBy(value, compValue) < 0) {
							compValue = value;
						}
					} else {
						if (compareValuesForOrderBy(value, compValue) > 0) {
							compValue = value;
						}
					}
				}
			}
		}
		
		return compValue;
		
	}
	
	/**
	 * Filters compare strings ignoring case, while ordering compares them with case, so "abc"
	 * equals "ABC" in a filter but sorts after it.
	 */
	private static int compareValuesForFilter(Object target, Object filter) {
		return compareValues(target, filter, false);
	}
	
	private static int compareValuesForOrderBy(Object target, Object filter) {
		return compareValues(target, filter, true);
	}
	
	/**
	 * Returns a negative, zero or positive result like compareTo. The target's type decides the
	 * conversion, and the filter value is coerced to it, so an Integer field compared with the
	 * string "5" becomes 5L against 5L. Two nulls are equal, and a single null sorts below any
	 * value. Types outside those handled here, or a failed coercion, throw
	 * InvalidParameterException.
	 */
	private static int compareValues(Object target, Object filter, boolean caseSensitive) {
		int retval = 0;
		if (target != null && filter != null) {
			// Integer-like targets compare as Long. A Double filter value is truncated toward
			// zero, so an Integer field of 5 equals a filter of 5.9.
			if (target instanceof Long || target instanceof Integer || target instanceof Short || target instanceof Byte) {
				target = convertValueToLong(target);
				filter = convertValueToLong(filter);
			} else if (target instanceof Double || target instanceof Float) {
				target = convertValueToDouble(target);
				filter = convertValueToDouble(filter);
			} else if (target instanceof Date) {
				filter = convertValueToDate(filter);
			} else if (target instanceof String || target instanceof Character) {
				// Characters become one-letter strings, and any filter value is turned into text
				// with toString, so a Long filter of 42 compares as the string "42".
				target = target.toString();
				filter = filter.toString();
			} else if (target instanceof Boolean) {
				filter = convertValueToBoolean(filter);
			}
			
			// After coercion, both sides must be of the same class. For example, a BigDecimal
			// field against an Integer filter is left unconverted and throws here.
			if (target.getClass() != filter.getClass()) {
				throw new InvalidParameterException("Target type and filter type do not match: " + target.getClass() + " vs " + filter.getClass() + "  Target value: " + target + "  Filter value: " + filter);
			}
	
			if (target instanceof Long) {
				retval = ((Long) target).compareTo((Long) filter);
			} else if (target instanceof Double) {
				retval = ((Double) target).compareTo((Double) filter);
			} else if (target instanceof String) {
				// catch strings that are just numbers but saved as strings
				String targetValue = (String) target;
				String filterValue = (String) filter;
				if (caseSensitive) {
					retval = targetValue.compareTo(filterValue);
				} else {
					retval = targetValue.compareToIgnoreCase(filterValue);
				}
				// Strings that differ as text get a second look as numbers, so "10" against "9"
				// turns from text order (negative) into 1. Text that is equal, ignoring case for
				// filters, returns 0 without any numeric step.
				if (retval != 0) {
					try {
						double d1 = Double.parseDouble(targetValue);
						double d2 = Double.parseDouble(filterValue);
						retval = d1 < d2 ? -1 : d1>d2 ? 1 : 0;
						if (retval != 0) {
							return retval;
						}
						// if they are the same number then it is possible one represents just the number but the other has leading zeros
						// the value with more leading zeros sorts first
						int l1 = getLeadingZeros(targetValue);
						int l2 = getLeadingZeros(filterValue);
						retval = l1 < l2 ? 1 : l1 > l2 ? -1 : 0;
						return retval;
					} catch (NumberFormatException ex) {
						// split up string and test items individually
						String[] targetValues = targetValue.split("(?<=\\d+)(?!\\d)|(?<!\\d)(?=\\d+)");
						String[] filterValues = filterValue.split("(?<=\\d+)(?!\\d)|(?<!\\d)(?=\\d+)");
						
						// Moves a dash that sits right before a number onto it, so "t -5" compares
						// its number as -5 rather than 5.
						shiftNegativeOperator(targetValues);
						shiftNegativeOperator(filterValues);
						
						for (int i=0;i<targetValues.length; i++) {
							String tv = targetValues[i];
							// When the filter has fewer pieces, its missing piece is the empty
							// string. Long.parseLong("") fails, so the text branch compares
							// against "", and a non-empty target piece sorts after it.
							String fv = "";
							if (filterValues.length > i) {
								fv = filterValues[i];
							}
							try {
								// Number pieces compare by value, and equal values are split by
								// leading zeros as above, so "a07" sorts before "a7". If either
								// piece is not a whole number, or is too large for a long, the
								// pieces are compared as text instead.
								retval = (Long.valueOf(Long.parseLong(tv))).compareTo(Long.valueOf(Long.parseLong(fv)));
								if (retval == 0) {
									int l1 = getLeadingZeros(tv);
									int l2 = getLeadingZeros(fv);
									retval = l1 < l2 ? 1 : l1 > l2 ? -1 : 0;
								}
							} catch (NumberFormatException nfe) {
								if (caseSensitive) {
									retval = tv.compareTo(fv);
								} else {
									retval = tv.compareToIgnoreCase(fv);
								}
							}
							if (retval != 0) {
								break;
							}
						}
						// When all shared pieces are equal but the filter has more, the target is
						// the shorter string and sorts first, so "a" comes before "a1".
						if (retval == 0 && filterValues.length > targetValues.length) {
							retval = -1;
						}
						return retval;
					}				
				}
			} else if (target instanceof Date) {
				retval = ((Date) target).compareTo((Date) filter);
			} else if (target instanceof Boolean) {
				retval = ((Boolean) target).compareTo((Boolean) filter);
			} else {
				throw new InvalidParameterException("Unsupported target type found in comparison. Target type: " + target.getClass() + "  Target value: " + target + "  Filter value: " + filter);
			}
		} else if (target == null && filter == null) {
			retval = 0;
		} else if (target == null) {
			// A lone null target sorts below any value. Filters therefore treat a missing field
			// value as less than the filter value, so LT and LE filters match it while GT and GE
			// filters do not.
			retval = -1;
		} else {  // filter is null, target is not null
			retval = 1;
		}
		return retval;
	}
	
	/**
	 * Counts only zeros at the very start: "007" gives 2, "0" gives 1, and "-007" gives 0 because
	 * the dash comes first.
	 */
	private static int getLeadingZeros(String value) {
		int count = 0;
		Matcher m = leadingZeroPattern.matcher(value);
		if (m.find()) {
			count = m.group(1).length();
		}
		return count;
		
	}
	
	// if there is a number that starts with a dash,  put the dash on the number itself instead of on the text field before the number
	// this will not affect numbers without dashes in front of them
	private static void shiftNegativeOperator(String[] list) {
		// Starts at 1 because each number piece looks at the piece before it. A dash moves only
		// when that piece ends in a space and a dash, or is exactly "-" at the start. So "-5x"
		// splits to ["-", "5", "x"] and becomes ["", "-5", "x"], while "a-5" keeps its dash as
		// text.
		for (int i=1; i<list.length; i++) {
			String value = list[i];
			try {
				Long.valueOf(Long.parseLong(value));  // is this a number?
				if (list[i-1].length() >= 2 && " -".equals(list[i-1].substring(list[i-1].length()-2))
					|| i==1 && "-".equals(list[i-1])) {  // does the part before it end with a dash?
					list[i-1]= list[i-1].substring(0, list[i-1].length() - 1); //remove dash
					list[i] = "-" + list[i];
				}
			} catch (Exception e) {
				// not a number
			}
		}		
	}
	
	/**
	 * Widens any integer type, truncates Double and Float toward zero, and parses strings and
	 * characters as whole numbers; anything else, such as a Boolean or a Date, throws. A string
	 * such as "5.0" fails to parse and throws rather than becoming 5.
	 */
	private static Long convertValueToLong(Object o) {
		Long value = null;
		if (o instanceof Long) {
			value = (Long)o;
		} else if (o instanceof Byte) {
			value = ((Byte)o).longValue();
		} else if (o instanceof Short) {
			value = ((Short)o).longValue();
		} else if (o instanceof Integer) {
			value = ((Integer)o).longValue();
		} else if (o instanceof Double) {
			value = ((Double)o).longValue();
		} else if (o instanceof Float) {
			value = ((Float)o).longValue();
		} else if (o instanceof String) {
			try {
				value = Long.parseLong((String)o);
			} catch (NumberFormatException e) {
				throw new InvalidParameterException("Could not be parsed as Long: " + o);
			}
		} else if (o instanceof Character) {
			value = Long.parseLong(((Character)o).toString());
		}
		
		if (value == null) {
			throw new InvalidParameterException("Could not be parsed as Long: " + o);
		}
		return value;
	}
	
	/**
	 * Widens every numeric box to Double and parses strings and characters, so a Double field
	 * compared with the string "2.5" or the Integer 3 works; other types throw.
	 */
	private static Double convertValueToDouble(Object o) {
		Double value = null;
		if (o instanceof Double) {
			value = (Double)o;
		} else if (o instanceof Float) {
			value = ((Float)o).doubleValue();
		} else if (o instanceof Byte) {
			value = ((Byte)o).doubleValue();
		} else if (o instanceof Short) {
			value = ((Short)o).doubleValue();
		} else if (o instanceof Integer) {
			value = ((Integer)o).doubleValue();
		} else if (o instanceof Long) {
			value = ((Long)o).doubleValue();
		} else if (o instanceof String) {
			try {
				value = Double.parseDouble((String)o);
			} catch (NumberFormatException e) {
				throw new InvalidParameterException("Could not be parsed as Double: " + o);
			}
		} else if (o instanceof Character) {
			value = Double.parseDouble(((Character)o).toString());
		}
		
		if (value == null) {
			throw new InvalidParameterException("Could not be parsed as Double: " + o);
		}
		return value;
	}
	
	/**
	 * Accepts a Date, or a string handed to DateTimeUtils as ISO 8601 text. A null result, or any
	 * other type such as a Long timestamp, throws.
	 */
	private static Date convertValueToDate(Object o) {
		Date value = null;
		if (o instanceof Date) {
			value = (Date)o;
		} else if (o instanceof String) {
			value = DateTimeUtils.getDateFromIso8601String((String)o);
		}
		
		if (value == null) {
			throw new InvalidParameterException("Could not be parsed as Date: " + o);
		}
		return value;
	}
	
	/**
	 * Accepts a Boolean, or the words true and false in any letter case, so "TRUE" works, while
	 * "yes", "1" or a number throws.
	 */
	private static Boolean convertValueToBoolean(Object o) {
		Boolean value = null;
		if (o instanceof Boolean) {
			value = (Boolean)o;
		} else if (o instanceof String) {
			if ("true".equals(((String)o).toLowerCase())) {
				value = true;
			} else if ("false".equals(((String)o).toLowerCase())) {
				value = false;
			}
		}
		
		if (value == null) {
			throw new InvalidParameterException("Could not be parsed as Boolean: " + o);
		}
		return value;
	}
	
	@Override
	public String toString() {
		return "Query [top=" + top + ", skip=" + skip + ", orderByList=" + orderByList + ", filter=" + filter + "]";
	}

	/**********************************/
	/* INNER CLASS DEFINITIONS *******/
	/**********************************/
	
	public static class OrderBy {
		
		/**
		 * Field name that is resolved through the same path cache as filter field names; its value
		 * sorts the items.
		 */
		private String orderBy;
		private OrderDir orderDir = OrderDir.ASC; 
		
		public String getOrderBy() {
			return orderBy;
		}
		public void setOrderBy(String orderBy) {
			this.orderBy = orderBy;
		}
		
		public OrderDir getOrderDir() {
			return orderDir;
		}
		public void setOrderDir(OrderDir orderDir) {
			this.orderDir = orderDir;
		}
		
		public String toString() {
			return "OrderBy [orderBy=" + orderBy + ", orderDir=" + orderDir + "]";
		}

		/*****************/
		/* ENUMS 		*/
		/*****************/
		
		public static enum OrderDir {
			ASC, DESC;  // it is implied that the default order direction is ascending
			
			/**
			 * The lookup ignores case, so "desc" gives DESC. A null or unknown string gives null
			 * instead of throwing, which leaves any default to the caller.
			 */
			public static OrderDir lookup(String orderDirStr) {
				OrderDir orderDir = null;
				if (orderDirStr != null) {
					try {
						orderDir = OrderDir.valueOf(orderDirStr.toUpperCase());
					} catch (Throwable t) {}
				}
				return orderDir;
			}
		
		}
	}
	
	/****************************************
	 * FILTER DEFINITIONS
	 ****************************************/
	
	public static abstract class QueryFilter {
		/**
		 * Set by each leaf filter's constructor. QueryGroupFilter never sets it, so it stays null
		 * there.
		 */
		protected String fieldName;
		
		public String getFieldName() {
			return fieldName;
		}

		/**
		 * Tests one value read from the item's field. It is called with null when the field yields
		 * no values.
		 */
		public abstract boolean doMatchesFilter(Object compFieldValue);
		
		/**
		 * Default match for leaf filters. An excluded field path always matches, and a field whose
		 * path is null or empty never matches. Otherwise the item matches when any one of the
		 * field's values passes doMatchesFilter, so a list field with values [2, 7] matches a GT
		 * filter of 5 through the 7.
		 */
		public <T> boolean matchesFilter(T target, QueryExtensionGroup.Group[] exclusionGroups, Map<String, List<FieldEntry>> fieldEntryPathMap, Map<String, Boolean> fieldPathExclusions) {
			boolean matches = false;
			List<FieldEntry> fieldEntryPath = getFieldEntryPath(fieldName, target, fieldEntryPathMap);
			boolean exclusion = isFieldPathExcluded(fieldName, target, exclusionGroups, fieldEntryPathMap, fieldPathExclusions);
			
			if (exclusion) {
				matches = true;  // do nothing, it is always a match
			} else if (fieldEntryPath != null && !fieldEntryPath.isEmpty()) {
				List<Object> values = QueryFieldService.getValuesFromFieldPath(fieldName, fieldEntryPath, 0, target, ValueTransformer.Operation.FILTER);
				// With no values, the filter sees null, so IsNull and NE filters match such an
				// item and EQ does not.
				if (values != null && !values.isEmpty()) {
					for (Object value : values) {
						if (doMatchesFilter(value)) {
							matches = true;
							break;
						}
					}
				} else {
					// sometimes we still want to test for null values
					matches = doMatchesFilter(null);
				}
			}
			return matches;
		}
		
		public List<QueryFilter> getFiltersForPrefiltering(String fieldName) {
			// by default QueryFilters cannot be unpacked so this is only implemented in the QueryGroupFilter version
			// so here we need to check if we were asked for our own fields
			List<QueryFilter> filterList = new ArrayList<Query.QueryFilter>();
			if (this.fieldName != null && this.fieldName.equals(fieldName)) {
				filterList.add(this);
			}
			return filterList;
		}
	}
	
	public static class QueryGroupFilter extends QueryFilter {

		/**
		 * The implied default is AND.  
		 * AND = all filters must match in order for the full value to match the filter.
		 * OR = if any item matches, the full match is matched
		 *
		 */
		private List<QueryFilter> filterList = new ArrayList<QueryFilter>();
		private QueryGroupJunction junction = QueryGroupJunction.AND;
		
		/**
		 * Starts with the given filters in order, which is also the order in which matchesFilter
		 * tries them.
		 */
		public QueryGroupFilter(QueryGroupJunction junction, QueryFilter... filters) {
			super();
			this.junction = junction;
			Collections.addAll(this.filterList, filters);
		}
		
		/**
		 * Returns the live list, so changes made through it alter the group.
		 */
		public List<QueryFilter> getFilterList() {
			return filterList;
		}

		public QueryGroupJunction getJunction() {
			return junction;
		}

		/**
		 * Rejects null with InvalidParameterException instead of storing it.
		 */
		public void addFilter(QueryFilter filter) {
			if (filter == null) {
				throw new InvalidParameterException("Can't add filter.  Filter was null.");
			}
			filterList.add(filter);
		}

		/**
		 * QueryGroupFilters must implement the matchesFilter, not the doMatchesFilter signature.
		 * doMatchesFilter shouldn't be called, but if it is, return false.
		 */
		@Override
		public boolean doMatchesFilter(Object arg0) {
			return false;
		}
		
		/**
		 * Checks if all the filters in the list match the object provided.
		 * If QueryGroupJunction.AND is set, then all filters must match
		 * If QueryGroupJunction.OR is set, then at least one filter must match
		 */
		@Override
		public <T> boolean matchesFilter(T target, QueryExtensionGroup.Group[] exclusionGroups, Map<String, List<FieldEntry>> fieldEntryPathMap, Map<String, Boolean> fieldPathExclusions) {
			// An empty group matches nothing under either junction. Children are tried in order,
			// and the loop stops at the first failure for AND or the first success for OR, so
			// later children, and any exceptions they would throw, are skipped.
			boolean matches = false;
			if (filterList != null && !filterList.isEmpty()) {
				boolean allMatchingFilters = true;
				boolean anyMatchingFilters = false;
				for (QueryFilter filter : filterList) {
					if (filter.matchesFilter(target, exclusionGroups, fieldEntryPathMap, fieldPathExclusions)) {
						anyMatchingFilters = true;
						if (junction == QueryGroupJunction.OR) {
							break;
						}
					} else {
						allMatchingFilters = false;
						if (junction == QueryGroupJunction.AND) {
							break;
						}
					}
				}
				
				if ((junction == QueryGroupJunction.AND && allMatchingFilters)
						|| (junction == QueryGroupJunction.OR && anyMatchingFilters)) {
					matches = true;
				}
			}
			return matches;
		}
		
		@Override
		public List<QueryFilter> getFiltersForPrefiltering(String fieldName) {
			// if the junction is AND, all the filters that match that field can be pulled out
			// but if the junction is OR then we can only pre-filter this way
			// if ALL the filters are for the same field name
			List<QueryFilter> filterList = new ArrayList<Query.QueryFilter>();
			// AND collects the filters on the field from every child, recursively. OR collects
			// only when every direct child is a leaf on that same field; a nested group has a null
			// field name, so an OR that holds a group yields nothing. For example, OR[EQ(a, 1),
			// EQ(a, 2)] gives both filters for a, while OR[EQ(a, 1), EQ(b, 2)] gives none.
			if (this.filterList != null && !this.filterList.isEmpty()) {
				for (QueryFilter filter : this.filterList) {
					if (junction == QueryGroupJunction.OR) {
						if (!isAllFilterNamesMatch(fieldName)) {
							continue;
						}
					}
					filterList.addAll(filter.getFiltersForPrefiltering(fieldName));
				}
			}
			return filterList;
		}
		
		private boolean isAllFilterNamesMatch(String fieldName) {
			boolean allFiltersReferenceName = true;
			
			// A null or empty field name, or an empty group, counts as no match, so an empty OR is
			// never treated as covering a field.
			if (this.filterList != null && !this.filterList.isEmpty() && fieldName != null && !fieldName.isEmpty()) {
				for (QueryFilter filter : this.filterList) {
					if (!fieldName.equals(filter.getFieldName())) {
						allFiltersReferenceName = false;
						break;
					}
				}
			} else {
				allFiltersReferenceName = false;
			}
			
			return allFiltersReferenceName;
		}
		
		/**
		 * Joins the children with the junction between them, for example QueryGroupFilter [Filter
		 * [A] Junction [AND] Filter [B]].
		 */
		public String toString() {
			StringBuilder retval = new StringBuilder("QueryGroupFilter [");
			if (filterList != null) {
				int i = 0;
				for (QueryFilter filter : filterList) {
					if (i > 0) {
						retval.append(" Junction [");
						retval.append(junction);
						retval.append("] ");
					}
					retval.append("Filter [");
					retval.append(filter);
					retval.append("]");
					i++;
				}
			}
			retval.append("]");
			return retval.toString();
		}
		
		public static enum QueryGroupJunction {
			AND, OR
		}

	}

	public static class QueryEQFilter extends QueryFilter {
		/**
		 * Required to be non-null. It is coerced to the field value's type at match time, so the
		 * String "5" matches an Integer field of 5, and text is compared ignoring case.
		 */
		private final Object fieldValue;
		
		public QueryEQFilter(String fieldName, Object fieldValue) {
			super();
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
			
			validateParams();
		}

		public Object getFieldValue() {
			return fieldValue;
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			return compareValuesForFilter(compFieldValue, fieldValue) == 0;
		}
		
		private void validateParams() {
			if (fieldName == null || fieldName.isEmpty()) {
				throw new InvalidParameterException("Field Name was null or blank.");
			}
			
			if (fieldValue == null) {
				throw new InvalidParameterException("Field Value must be set. Field Value was null for Field Name: " + fieldName);
			}
		}

		public String toString() {
			return "QueryEQFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
		}
		
	}

	public static class QueryNEFilter extends QueryFilter {
		private final Object fieldValue;
		
		public QueryNEFilter(String fieldName, Object fieldValue) {
			super();
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
			
			validateParams();
		}

		public Object getFieldValue() {
			return fieldValue;
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			// Also true when the field has no values, since null compares below the filter value.
			return compareValuesForFilter(compFieldValue, fieldValue) != 0;
		}
		
		private void validateParams() {
			if (fieldName == null || fieldName.isEmpty()) {
				throw new InvalidParameterException("Field Name was null or blank.");
			}
			
			if (fieldValue == null) {
				throw new InvalidParameterException("Field Value must be set. Field Value was null for Field Name: " + fieldName);
			}
		}

		public String toString() {
			return "QueryNEFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
		}
		
	}
	
	public static class QueryGTFilter extends QueryFilter {
		private final Object lowValue;
		
		public QueryGTFilter(String fieldName, Object lowValue) {
			super();
			this.fieldName = fieldName;
			this.lowValue = lowValue;
			
			validateParams();
		}

		public Object getLowValue() {
			return lowValue;
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			// Strict: an equal value does not match, and a missing value never matches.
			return compareValuesForFilter(compFieldValue, lowValue) > 0;
		}
		
		private void validateParams() {
			if (fieldName == null || fieldName.isEmpty()) {
				throw new InvalidParameterException("Field Name was null or blank.");
			}
			
			if (lowValue == null) {
				throw new InvalidParameterException("Low Field Value must be set. Field Value was null for Field Name: " + fieldName);
			}
		}

		public String toString() {
			return "QueryGTFilter [lowValue=" + lowValue + ", fieldName=" + fieldName + "]";
		}
		
	}
	
	public static class QueryLTFilter extends QueryFilter {
		private final Object highValue;
		
		public QueryLTFilter(String fieldName, Object highValue) {
			super();
			this.fieldName = fieldName;
			this.highValue = highValue;
			
			validateParams();
		}

		public Object getHighValue() {
			return highValue;
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			// Strict upper bound; a missing value compares as lower and so matches.
			return compareValuesForFilter(compFieldValue, highValue) < 0;
		}
		
		private void validateParams() {
			if (fieldName == null || fieldName.isEmpty()) {
				throw new InvalidParameterException("Field Name was null or blank.");
			}
			
			if (highValue == null) {
				throw new InvalidParameterException("High Field Value must be set. Field Value was null for Field Name: " + fieldName);
			}
		}

		public String toString() {
			return "QueryLTFilter [highValue=" + highValue + ", fieldName=" + fieldName + "]";
		}
		
	}
	
	public static class QueryGEFilter extends QueryFilter {
		private final Object lowValue;
		
		public QueryGEFilter(String fieldName, Object lowValue) {
			super();
			this.fieldName = fieldName;
			this.lowValue = lowValue;
			
			validateParams();
		}

		public Object getLowValue() {
			return lowValue;
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			return compareValuesForFilter(compFieldValue, lowValue) >= 0;
		}
		
		private void validateParams() {
			if (fieldName == null || fieldName.isEmpty()) {
				throw new InvalidParameterException("Field Name was null or blank.");
			}
			
			if (lowValue == null) {
				throw new InvalidParameterException("Low Field Value must be set. Field Value was null for Field Name: " + fieldName);
			}
		}

		public String toString() {
			return "QueryGEFilter [lowValue=" + lowValue + ", fieldName=" + fieldName + "]";
		}
		
	}
	
	public static class QueryLEFilter extends QueryFilter {
		private final Object highValue;
		
		public QueryLEFilter(String fieldName, Object highValue) {
			super();
			this.fieldName = fieldName;
			this.highValue = highValue;
			
			validateParams();
		}

		public Object getHighValue() {
			return highValue;
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			// A missing value compares as lower and so matches, as with the LT filter.
			return compareValuesForFilter(compFieldValue, highValue) <= 0;
		}
		
		private void validateParams() {
			if (fieldName == null || fieldName.isEmpty()) {
				throw new InvalidParameterException("Field Name was null or blank.");
			}
			
			if (highValue == null) {
				throw new InvalidParameterException("High Field Value must be set. Field Value was null for Field Name: " + fieldName);
			}
		}

		public String toString() {
			return "QueryLEFilter [highValue=" + highValue + ", fieldName=" + fieldName + "]";
		}
		
	}
	
	public static class QueryInFilter extends QueryFilter {
		/**
		 * Candidate values. Each is coerced separately against the field value, so the entries may
		 * be of different types.
		 */
		private final List<?> list;
		
		public QueryInFilter(String fieldName, List<?> list) {
			super();
			this.fieldName = fieldName;
			this.list = list;
			
			validateParams();
		}

		public List<?> getList() {
			return list;
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			boolean matches = false;
			// Stops at the first equal value. A value that cannot be coerced to the field's type
			// throws before later values are tried.
			for (Object value : list) {
				if (compareValuesForFilter(compFieldValue, value) == 0) {
					matches = true;
					break;
				}
			}
			return matches;
		}
		
		private void validateParams() {
			if (fieldName == null || fieldName.isEmpty()) {
				throw new InvalidParameterException("Field Name was null or blank.");
			}
			
			if (list == null || list.size() == 0) {
				throw new InvalidParameterException("Value List was null or empty.");
			}
			
		}
		
		public String toString() {
			return "QueryInFilter [list=" + list + ", fieldName=" + fieldName + "]";
		}
		
	}
	
	public static class QueryBetweenFilter extends QueryFilter {
		private final Object lowValue;
		private final Object highValue;

		public QueryBetweenFilter(String fieldName, Object lowValue, Object highValue) {
			super();
			this.fieldName = fieldName;
			this.lowValue = lowValue;
			this.highValue = highValue;
			
			validateParams();
		}

		public Object getLowValue() {
			return lowValue;
		}

		public Object getHighValue() {
			return highValue;
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			// Both bounds are inclusive, so with bounds 1 and 10, both 1 and 10 match. A missing
			// value fails the low bound.
			return compareValuesForFilter(compFieldValue, lowValue) >= 0 && compareValuesForFilter(compFieldValue, highValue) <= 0;
		}
		
		private void validateParams() {
			if (fieldName == null || fieldName.isEmpty()) {
				throw new InvalidParameterException("Field Name was null or blank.");
			}
			
			if (lowValue == null) {
				throw new InvalidParameterException("Low Field Value must be set. Field Value was null for Field Name: " + fieldName);
			}
			
			if (highValue == null) {
				throw new InvalidParameterException("High Field Value must be set. Field Value was null for Field Name: " + fieldName);
			}
		}
		
		public String toString() {
			return "QueryBetweenFilter [lowValue=" + lowValue + ", highValue=" + highValue + ", fieldName=" + fieldName + "]";
		}
		
	}

	public static class QueryIsNullFilter extends QueryFilter {
		
		public QueryIsNullFilter(String fieldName) {
			super();
			this.fieldName = fieldName;
			
			validateParams();
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			// Matches when the field yields no values, because matchesFilter then passes null; a
			// field whose path cannot be resolved still fails.
			return compFieldValue == null;
		}
		
		private void validateParams() {
			if (fieldName == null || fieldName.isEmpty()) {
				throw new InvalidParameterException("Field Name was null or blank.");
			}
		}
		
		public String toString() {
			return "QueryIsNullFilter [fieldName=" + fieldName + "]";
		}
		
	}
	
	public static class QueryIsNotNullFilter extends QueryFilter {

		public QueryIsNotNullFilter(String fieldName) {
			super();
			this.fieldName = fieldName;
			
			validateParams();
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			// For a list field, any non-null value is enough, since matchesFilter stops at the
			// first value that passes.
			return compFieldValue != null;
		}
		
		private void validateParams() {
			if (fieldName == null || fieldName.isEmpty()) {
				throw new InvalidParameterException("Field Name was null or blank.");
			}
		}
		
		public String toString() {
			return "QueryIsNotNullFilter [fieldName=" + fieldName + "]";
		}
		
	}
	
	protected static abstract class QueryLikeFilter extends QueryFilter {
		/**
		 * The text to look for. It must not be null, but an empty string is allowed and then
		 * matches every non-null value.
		 */
		protected final String fieldValue;

		public QueryLikeFilter(String fieldName, String fieldValue) {
			super();
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
			
			validateParams();
		}

		public String getFieldValue() {
			return fieldValue;
		}
		
		private void validateParams() {
			if (fieldName == null || fieldName.isEmpty()) {
				throw new InvalidParameterException("Field Name was null or blank.");
			}
			
			if (fieldValue == null) {
				throw new InvalidParameterException("Field Value must be set. Field Value was null for Field Name: " + fieldName);
			}
		}
	}
	
	public static class QueryStartsWithFilter extends QueryLikeFilter {
		public QueryStartsWithFilter(String fieldName, String fieldValue) {
			super(fieldName, fieldValue);
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			boolean matches = false;
			if (compFieldValue != null) {
				// Both sides are lower-cased, so matching ignores case. The field value must be a
				// String at match time or the cast throws ClassCastException, and a null value
				// never matches.
				if (((String)compFieldValue).toLowerCase().startsWith(fieldValue.toLowerCase())) {
					matches = true;
				}
			}
			return matches;
		}

		public String toString() {
			return "QueryStartsWithFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
		}
	}
	
	public static class QueryEndsWithFilter extends QueryLikeFilter {
		public QueryEndsWithFilter(String fieldName, String fieldValue) {
			super(fieldName, fieldValue);
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			boolean matches = false;
			if (compFieldValue != null) {
				// Follows the same case-insensitive rules as QueryStartsWithFilter but tests the
				// end of the text.
				if (((String)compFieldValue).toLowerCase().endsWith(fieldValue.toLowerCase())) {
					matches = true;
				}
			}
			return matches;
		}

		public String toString() {
			return "QueryEndsWithFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
		}
	}

	public static class QueryContainsFilter extends QueryLikeFilter {
		public QueryContainsFilter(String fieldName, String fieldValue) {
			super(fieldName, fieldValue);
		}

		@Override
		public boolean doMatchesFilter(Object compFieldValue) {
			boolean matches = false;
			if (compFieldValue != null) {
				// Follows the same case-insensitive rules but tests anywhere in the text, so "ell"
				// matches "Hello".
				if (((String)compFieldValue).toLowerCase().contains(fieldValue.toLowerCase())) {
					matches = true;
				}
			}
			return matches;
		}

		public String toString() {
			return "QueryContainsFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
		}
	}

}
