// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.rsp;

/** A received frame that is not a valid response. */
public class DdfResponseException extends Exception {
    public DdfResponseException(String message) {
        super(message);
    }
}
