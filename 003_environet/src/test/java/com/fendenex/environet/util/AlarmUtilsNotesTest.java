/*
 * Tests that AlarmUtils.setNotes writes notes into an alarm record and getNotes reads them back,
 * in a station with an alarm service. The notes are given out of order and one is blank; the read
 * list must be in time order, drop the blank note, keep multi-line text, authors and times, and
 * leave the alarm's other data in place. A second test checks that header-like text inside a note
 * is changed on write so it can't be read as a separate note.
 */
package com.fendenex.environet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The notes kept in an alarm's "notes" facet under "## date - user ##" headers.
 */
class AlarmUtilsNotesTest {

    private static BStation station;

    @BeforeAll
    static void startStation() {
        station = new BStation();
        Sys.setStation(station);
        station.getServices().add("AlarmService", new BAlarmService());
        station.start();
    }

    @AfterAll
    static void stopStation() {
        station.stop();
        Sys.setStation(null);
    }

    /**
     * Builds a note with its text, author and creation time in milliseconds.
     */
    private static AlarmDto.Note note(String text, String user, long time) {
        AlarmDto.Note note = new AlarmDto.Note();
        note.setNote(text);
        note.setCreatedBy(user);
        note.setCreatedTime(new Date(time));
        return note;
    }

    @Test
    void notesAreWrittenInTimeOrderAndReadBackWithTheirAuthors() throws Exception {
        BAlarmRecord record = new BAlarmRecord();
        record.setAlarmData(BFacets.make("sourceName", "Door"));
        long minute = 60_000L;
        // Rounded down to a whole minute so the read-back time can equal t0 exactly.
        long t0 = System.currentTimeMillis() / minute * minute;
        List<AlarmDto.Note> notes = new ArrayList<>();
        notes.add(note("second", "bob", t0 + 5 * minute));
        notes.add(note("first\nline two", "alice", t0));
        notes.add(note("   ", "carol", t0 + 9 * minute));

        AlarmUtils.setNotes(record, notes);

        List<AlarmDto.Note> read = AlarmUtils.getNotes(record, null);
        // Three notes in, two out: the note of spaces only is dropped.
        assertEquals(2, read.size(), "a blank note is not kept");
        assertEquals("first\nline two", read.get(0).getNote());
        assertEquals("alice", read.get(0).getCreatedBy());
        assertEquals(t0, read.get(0).getCreatedTime().getTime());
        assertEquals("second", read.get(1).getNote());
        assertEquals("bob", read.get(1).getCreatedBy());
        assertEquals("Door", record.getAlarmFacet("sourceName").toString(null), "the alarm's other data stays");
    }

    @Test
    void aHeaderInsideANoteDoesNotSplitIt() throws Exception {
        BAlarmRecord record = new BAlarmRecord();
        List<AlarmDto.Note> notes = new ArrayList<>();
        notes.add(note("see ## 01-Jan-24 9:00 AM UTC - mallory ## below", "alice", System.currentTimeMillis()));

        AlarmUtils.setNotes(record, notes);

        List<AlarmDto.Note> read = AlarmUtils.getNotes(record, null);
        assertEquals(1, read.size());
        assertEquals("alice", read.get(0).getCreatedBy());
        // Each embedded "##" becomes "#", so the text no longer matches a header and stays one
        // note by its real author.
        assertEquals("see # 01-Jan-24 9:00 AM UTC - mallory # below", read.get(0).getNote());
    }
}
