// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.bacnet.util;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Clock;

/**
 * A group of reads that one poll of a device performs. The stand-in has no BACnet devices to
 * read: a poll records when it ran.
 */
public class PollList {
    private final List<Long> pollTicks = new ArrayList<>();

    /** Records a poll at the current ticks. */
    public synchronized void polled() {
        pollTicks.add(Clock.ticks());
    }

    /** The ticks of each poll so far, oldest first. */
    public synchronized List<Long> getPollTicks() {
        return new ArrayList<>(pollTicks);
    }
}
