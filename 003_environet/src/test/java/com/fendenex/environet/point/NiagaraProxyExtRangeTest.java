/*
 * Tests the range filter through one sequence of reads on a numeric point in a running station,
 * with valid range 10 to 50 and a 300 ms delay. Each readOk feeds the extension directly; the
 * point's out shows what was passed on, and getOutOfValidRangeValue shows the last value held
 * back.
 */
package com.fendenex.environet.point;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The range filter of the proxy extension of a point read from another station: an
 * out-of-range reading is held back for the invalid value delay, then passed on; an in-range
 * reading passes at once and restarts the delay.
 */
class NiagaraProxyExtRangeTest {

    private static BStation station;

    @BeforeAll
    static void start() {
        station = new BStation();
        Sys.setStation(station);
        station.start();
    }

    @AfterAll
    static void stop() {
        station.stop();
        Sys.setStation(null);
    }

    @Test
    void anOutOfRangeReadingIsHeldForTheDelayThenPassed() throws Exception {
        BNumericPoint point = new BNumericPoint();
        BEnvironetNiagaraProxyExt ext = new BEnvironetNiagaraProxyExt();
        ext.setValidRangeMin(10);
        ext.setValidRangeMax(50);
        ext.setInvalidValueDelay(BRelTime.make(300));
        point.set(BControlPoint.proxyExt, ext, null);
        station.getDrivers().add("Temperature", point);

        ext.readOk(new BStatusNumeric(20, BStatus.ok));
        assertEquals(20, point.getOut().getNumeric());

        // 55 is above the maximum of 50, so out keeps 20 and the delay starts.
        ext.readOk(new BStatusNumeric(55, BStatus.ok));
        assertEquals(20, point.getOut().getNumeric(), "held back");
        assertEquals(55, ext.getOutOfValidRangeValue());
        // 400 ms is longer than the 300 ms delay, so the next out-of-range reading, 56, is passed
        // on.
        Thread.sleep(400);
        ext.readOk(new BStatusNumeric(56, BStatus.ok));
        assertEquals(56, point.getOut().getNumeric(), "passed once out of range longer than the delay");

        // 30 is in range and passes, restarting the delay, so 5 right after it is held back again.
        ext.readOk(new BStatusNumeric(30, BStatus.ok));
        ext.readOk(new BStatusNumeric(5, BStatus.ok));
        assertEquals(30, point.getOut().getNumeric(), "an in-range reading restarts the delay");
        assertEquals(5, ext.getOutOfValidRangeValue());
    }
}
