// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.bacnet.util;

/** A group of reads that one poll of a device performs. */
public class PollList {
}
