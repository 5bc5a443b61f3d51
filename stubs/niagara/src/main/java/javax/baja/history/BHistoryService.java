// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.history;

import javax.baja.sys.BComponent;

/** The station's history service ("history:HistoryService"); the project only looks it up. */
public class BHistoryService extends BComponent {
}
