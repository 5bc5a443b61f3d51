/*
 * Checks how DataSetQueryBuilder reads the "entries" request parameter into a DataSetQuery with
 * its EntrySelectors, and that toRequestParameters writes a query back so it reads in again
 * unchanged. It also checks which entries, keys and categories are refused with
 * InvalidParameterException. The second test covers how RollUp finds the start of an interval in a
 * given time zone, and how RollUpFunction reduces a list of values.
 */
package com.fendenex.environet.evo.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.query.DataSetQuery.RollUp;
import com.fendenex.environet.evo.query.DataSetQuery.RollUpFunction;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The rules data set queries rest on: the "entries" parameter read and written back, and the
 * roll-up intervals and functions the station applies to history records.
 */
class DataSetQueryTest {

    static {
        // the refusals carry their messages from the locale bundles
        System.setProperty("environet.locale.dir", "src/main/locale");
    }

    @Test
    void entriesAreReadWrittenBackAndCheckedByName() {
        // Entries are split on ';' and their fields on ','; the first field is the name and is
        // trimmed, and the rest are key:value pairs, where "\," keeps a comma inside a value. The
        // trailing ';' adds no third entry. Values are matched regardless of case here: "Daily"
        // gives DAILY and "user_defined" gives USER_DEFINED.
        DataSetQuery query = DataSetQueryBuilder.buildFromRequestParameters(Map.of("entries",
                " kW ,label:Avg kW\\, daily,timeframe:user_defined,start:2024-01-01T00:00:00Z,end:1704153600000,"
                        + "rollup:Daily,rollupfunction:AVERAGE;calc,function:SUM(a\\,b),hidden:true;"), "point");
        assertEquals(DataSetQuery.Category.POINT, query.getCategory());
        assertEquals(2, query.getEntrySelectors().size());
        DataSetQuery.EntrySelector kw = query.getEntrySelectors().get(0);
        assertEquals("kW", kw.getEntryName());
        assertEquals("Avg kW, daily", kw.getEntryLabel());
        assertEquals(DataSetQuery.TimeFrame.USER_DEFINED, kw.getTimeframe());
        // start is written as an ISO instant: 2024-01-01T00:00:00Z is 1704067200000 ms. end is
        // already given in epoch milliseconds, one day of 86,400,000 ms later.
        assertEquals(1704067200000L, kw.getUserTimeFrameStart());
        assertEquals(1704153600000L, kw.getUserTimeFrameEnd());
        assertEquals(RollUp.DAILY, kw.getRollUp());
        assertEquals(RollUpFunction.AVERAGE, kw.getRollUpFunction());
        assertEquals("SUM(a,b)", query.getEntrySelectors().get(1).getFunction());
        // "hidden:true" sets isNotDisplayed.
        assertTrue(query.getEntrySelectors().get(1).isNotDisplayed());

        // The written-back parameters must escape the commas in "Avg kW, daily" and "SUM(a,b)"
        // again, or this parse would split them. Only the selectors are compared, because the
        // category is passed as null.
        DataSetQuery again = DataSetQueryBuilder.buildFromRequestParameters(DataSetQueryBuilder.toRequestParameters(query), null);
        assertEquals(query.getEntrySelectors(), again.getEntrySelectors());

        // The three refusals: the roll-up value "weekly", the unknown key "colour", and the
        // category "points" (even with no entries at all).
        assertThrows(InvalidParameterException.class, () -> DataSetQueryBuilder.buildFromRequestParameters(
                Map.of("entries", "kW,rollup:weekly"), "point"));
        assertThrows(InvalidParameterException.class, () -> DataSetQueryBuilder.buildFromRequestParameters(
                Map.of("entries", "kW,colour:red"), "point"));
        assertThrows(InvalidParameterException.class, () -> DataSetQueryBuilder.buildFromRequestParameters(
                Collections.emptyMap(), "points"));
    }

    @Test
    void rollUpIntervalsStartInTheStationsZoneAndFunctionsCombineInTimeOrder() {
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        long time = ZonedDateTime.parse("2024-03-01T02:30:15-05:00[America/New_York]").toInstant().toEpochMilli();
        // 02:30:15 local time falls to 02:00 for HOURLY and to local midnight for DAILY, both at
        // UTC-5.
        assertEquals(ZonedDateTime.parse("2024-03-01T02:00-05:00[America/New_York]").toInstant().toEpochMilli(),
                RollUp.HOURLY.getIntervalStart(time, 0, newYork));
        assertEquals(ZonedDateTime.parse("2024-03-01T00:00-05:00[America/New_York]").toInstant().toEpochMilli(),
                RollUp.DAILY.getIntervalStart(time, 0, newYork));
        // 07:30 UTC is still the last day of February in New York
        long utcMorning = ZonedDateTime.parse("2024-03-01T04:30Z").toInstant().toEpochMilli();
        // 04:30 UTC on 1 March is 23:30 on 29 February at UTC-5, so MONTHLY gives local midnight
        // on 1 February.
        assertEquals(ZonedDateTime.parse("2024-02-01T00:00-05:00[America/New_York]").toInstant().toEpochMilli(),
                RollUp.MONTHLY.getIntervalStart(utcMorning, 0, newYork));
        // TIMEFRAME ignores the time and returns the second argument; NONE ignores the second
        // argument and returns the time unchanged.
        assertEquals(5L, RollUp.TIMEFRAME.getIntervalStart(time, 5L, newYork));
        assertEquals(time, RollUp.NONE.getIntervalStart(time, 5L, newYork));

        // (1 + 2 + 6) / 3 = 3.
        assertEquals(3.0, RollUpFunction.AVERAGE.apply(Arrays.asList(1.0, 2.0, 6.0)));
        assertEquals(1.0, RollUpFunction.MIN.apply(Arrays.asList(4.0, 1.0, 6.0)));
        assertEquals(6.0, RollUpFunction.MAX.apply(Arrays.asList(4.0, 1.0, 6.0)));
        assertEquals(11.0, RollUpFunction.SUM.apply(Arrays.asList(4.0, 1.0, 6.0)));
        // 7 - 10 = -3; the 12 in the middle plays no part, so the list must be in time order.
        assertEquals(-3.0, RollUpFunction.DELTA.apply(Arrays.asList(10.0, 12.0, 7.0)), "last minus first");
        assertNull(RollUpFunction.NONE.apply(Arrays.asList(1.0)));
        // An empty list gives null, not 0.
        assertNull(RollUpFunction.SUM.apply(Collections.emptyList()));
    }
}
