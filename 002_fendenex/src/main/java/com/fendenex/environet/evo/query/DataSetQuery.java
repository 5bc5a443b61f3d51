/*
 * Extends Query with a category and an ordered list of entry selectors, and nests the enums that
 * shape each selector's values. A selector's timeframe picks live or historical values.
 * RollUp.getIntervalStart maps each historical timestamp to the start of its interval, and
 * RollUpFunction.apply collapses the numbers of one interval into a single value. The copy
 * constructor lets a caller change the order-by or selector list of a copy without touching the
 * original's lists.
 */
package com.fendenex.environet.evo.query;

import com.fendenex.environet.evo.svc.SystemFeature;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import lombok.Data;

/**
 * A query for data sets: the plain query ($filter, $orderby, $top, $skip) applies to the data sets
 * of one category, and the entry selectors say which entries each data set carries.
 * DataSetQueryBuilder converts it to and from request parameters.
 */
public class DataSetQuery extends Query {

	private Category category;

	/**
	 * Never null on a new query. Callers remove and insert selectors in place, so the list is
	 * mutable.
	 */
	private List<EntrySelector> entrySelectors = new ArrayList<EntrySelector>();

	public DataSetQuery() {
		super();
	}

	/**
	 * Copies top, skip, order-by list, filter, category and selector list. The lists are new,
	 * while the order-by items, the filter and the selectors themselves are shared with the
	 * original.
	 */
	public DataSetQuery(DataSetQuery dataSetQuery) {
		// Paging, ordering and filter go through the inherited setters; when the source's order-by
		// list is null, the copy's list stays as Query's constructor set it.
		super();
		setTop(dataSetQuery.getTop());
		setSkip(dataSetQuery.getSkip());
		if (dataSetQuery.getOrderByList() != null) {
			setOrderByList(new ArrayList<OrderBy>(dataSetQuery.getOrderByList()));
		}
		setFilter(dataSetQuery.getFilter());
		this.category = dataSetQuery.getCategory();
		// A null selector list on the source stays null in the copy instead of becoming the empty
		// default, so the copy keeps the source's state.
		if (dataSetQuery.getEntrySelectors() != null) {
			this.entrySelectors = new ArrayList<EntrySelector>(dataSetQuery.getEntrySelectors());
		} else {
			this.entrySelectors = null;
		}
	}

	public Category getCategory() {
		return category;
	}
	public void setCategory(Category category) {
		this.category = category;
	}

	public List<EntrySelector> getEntrySelectors() {
		return entrySelectors;
	}
	public void setEntrySelectors(List<EntrySelector> entrySelectors) {
		this.entrySelectors = entrySelectors;
	}

	/**********************************/
	/* INNER CLASS DEFINITIONS *******/
	/**********************************/

	/**
	 * The kinds of data set. Each belongs to a system feature, and a category whose feature is
	 * disabled cannot be queried.
	 */
	public static enum Category {
		/**
		 * Each constant names the SystemFeature it belongs to; only ASSET and TENANT depend on a
		 * feature other than CORE.
		 */
		ALARM(SystemFeature.CORE),
		ASSET(SystemFeature.ASSETS),
		CIRCUIT(SystemFeature.CORE),
		DEVICE(SystemFeature.CORE),
		GROUP(SystemFeature.CORE),
		LOCATION(SystemFeature.CORE),
		MAINTENANCE(SystemFeature.CORE),
		POINT(SystemFeature.CORE),
		RACK(SystemFeature.CORE),
		TENANT(SystemFeature.TENANTS);

		private final SystemFeature feature;

		private Category(SystemFeature feature) {
			this.feature = feature;
		}

		public SystemFeature getFeature() {
			return feature;
		}
	}

	/**
	 * Selects one entry of each data set: a category entry (see CategoryEntry) or a point by
	 * name, or a calculated entry when a function is given. The label names the entry in the
	 * result and must be unique within a query; when absent the service uses the entry name.
	 * Entries whose timeframe is not NOW get their values from the point's history, rolled up as
	 * given; userTimeFrameStart and userTimeFrameEnd (epoch milliseconds) bound the USER_DEFINED
	 * and billing cycle timeframes. A selector marked not displayed is evaluated, so calculated
	 * entries can use it, and then removed from the result.
	 */
	@Data
	public static class EntrySelector {
		private String entryName;
		private String entryLabel;
		/**
		 * Calculated entries only: the expression computed from other entries, which it refers
		 * to by label. Null for every other entry.
		 */
		private String function;
		/**
		 * These are the defaults of a new selector: a live value, no roll-up and no roll-up
		 * function. DataSetQueryBuilder compares against these defaults when it writes a selector
		 * back to text.
		 */
		private TimeFrame timeframe = TimeFrame.NOW;
		private RollUp rollUp = RollUp.NONE;
		private RollUpFunction rollUpFunction = RollUpFunction.NONE;
		private long userTimeFrameStart;
		private long userTimeFrameEnd;
		private boolean notDisplayed;
	}

	/**
	 * The period an entry's values come from. NOW is the live value; the others read history.
	 */
	public static enum TimeFrame {
		NOW("Now"),
		USER_DEFINED("User Defined"),
		CURRENT_BILLING_CYCLE("Current Billing Cycle"),
		LAST_BILLING_CYCLE("Last Billing Cycle");

		private final String displayName;

		private TimeFrame(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * The interval historical values are grouped into. NONE returns every recorded value;
	 * TIMEFRAME makes the whole timeframe one interval. Intervals start on the hour, the day or the
	 * month in the given time zone.
	 */
	public static enum RollUp {
		NONE("None"),
		HOURLY("Hourly"),
		DAILY("Daily"),
		MONTHLY("Monthly"),
		TIMEFRAME("Timeframe");

		private final String displayName;

		private RollUp(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * The start of the interval that holds the time; for NONE the time itself, for TIMEFRAME
		 * the timeframe's start.
		 *
		 * @param time           epoch milliseconds
		 * @param timeFrameStart epoch milliseconds
		 */
		public long getIntervalStart(long time, long timeFrameStart, TimeZone timeZone) {
			if (this == NONE) {
				return time;
			}
			if (this == TIMEFRAME) {
				return timeFrameStart;
			}
			// The remaining cases truncate a Calendar in the given zone, clearing fields from the
			// largest one the unit drops downward: MONTHLY sets the day to 1 and the hour to 0,
			// DAILY sets the hour to 0, and HOURLY clears only minutes and below. Example in UTC:
			// 15 March 14:37:12.500 gives 14:00:00.000 for hourly, 00:00 on 15 March for daily,
			// and 00:00 on 1 March for monthly.
			Calendar calendar = Calendar.getInstance(timeZone);
			calendar.setTimeInMillis(time);
			if (this == MONTHLY) {
				calendar.set(Calendar.DAY_OF_MONTH, 1);
			}
			// MONTHLY also reaches this step, so its hour is cleared too; only HOURLY keeps its
			// hour.
			if (this != HOURLY) {
				calendar.set(Calendar.HOUR_OF_DAY, 0);
			}
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTimeInMillis();
		}
	}

	/**
	 * How the values of one roll-up interval are combined. NONE leaves them as they are. The
	 * others combine the numbers in time order into one: DELTA is the last minus the first (what
	 * a meter counted in the interval).
	 */
	public static enum RollUpFunction {
		NONE("None"),
		AVERAGE("Average"),
		MIN("Minimum"),
		MAX("Maximum"),
		SUM("Sum"),
		DELTA("Delta");

		private final String displayName;

		private RollUpFunction(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Combines the numbers, given in time order.
		 *
		 * @return the result, or null for NONE or no numbers
		 */
		public Double apply(List<Double> numbers) {
			// Rejecting empty input first means the getAsDouble calls below always have a value,
			// and the DELTA branch never indexes an empty list.
			if (this == NONE || numbers == null || numbers.isEmpty()) {
				return null;
			}
			switch (this) {
				case AVERAGE:
					// Example for 3.0, 5.0, 4.0: AVERAGE gives 4.0, MIN 3.0, MAX 5.0 and SUM 12.0.
					return numbers.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
				case MIN:
					return numbers.stream().mapToDouble(Double::doubleValue).min().getAsDouble();
				case MAX:
					return numbers.stream().mapToDouble(Double::doubleValue).max().getAsDouble();
				case SUM:
					return numbers.stream().mapToDouble(Double::doubleValue).sum();
				default:
					// Only DELTA reaches this line. For 100.0, 130.0, 160.0 it gives 60.0, and a
					// single number gives 0.0. The order of the list decides the sign.
					return numbers.get(numbers.size() - 1) - numbers.get(0);
			}
		}
	}
}
