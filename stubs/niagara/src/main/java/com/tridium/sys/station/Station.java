// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.sys.station;

import java.util.logging.Logger;

import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

/** Station persistence. The stand-in keeps the station in memory, so saving only checks there is one. */
public final class Station {
    private Station() {
    }

    public static void saveSync() throws Exception {
        BStation station = Sys.getStation();
        if (station == null) {
            throw new IllegalStateException("No station to save");
        }
        // Unlike a real station save, nothing is written to disk here, so changes last only while
        // the process runs.
        Logger.getLogger("station").info("Station " + station.getStationName() + " saved (kept in memory)");
    }
}
