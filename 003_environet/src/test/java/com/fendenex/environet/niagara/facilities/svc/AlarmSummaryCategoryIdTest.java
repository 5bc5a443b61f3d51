/*
 * Checks that encoding an alarm source's ord list gives an id of only letters, digits, "_" and "-"
 * that decodes back to the same ords, and that text that isn't an id, or null, decodes to an empty
 * list.
 */
package com.fendenex.environet.niagara.facilities.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;

import org.junit.jupiter.api.Test;

/**
 * An alarm summary's category id: the alarm source's ord list as URL-safe text.
 */
class AlarmSummaryCategoryIdTest {

    @Test
    void anIdTravelsInAUrlAndDecodesToItsSource() {
        BOrdList source = BOrdList.make(new BOrd[] {
                BOrd.make("station:|slot:/Drivers/Net/pdu1/points/Temp?/AlarmExt"),
                BOrd.make("station:|slot:/Drivers/Net/pdu1")});

        String id = AlarmSummaryService.encodeAlarmSummaryCategoryId(source);

        assertTrue(id.matches("[A-Za-z0-9_-]+"), id);
        BOrdList decoded = AlarmSummaryService.decodeAlarmSummaryCategoryId(id);
        // Compared as encoded strings, so both ords must come back unchanged and in order.
        assertEquals(source.encodeToString(), decoded.encodeToString());
    }

    @Test
    void textThatIsNoIdDecodesToTheNullList() {
        assertEquals(0, AlarmSummaryService.decodeAlarmSummaryCategoryId("not an id!").size());
        assertEquals(0, AlarmSummaryService.decodeAlarmSummaryCategoryId(null).size());
    }
}
