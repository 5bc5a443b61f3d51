// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.driver.util;

import javax.baja.sys.BInterface;

/** Something a poll scheduler polls, at its own frequency. */
public interface BIPollable extends BInterface {
    BPollFrequency getPollFrequency();
}
