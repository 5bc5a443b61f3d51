// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm;

/** Bytes received so far for one frame. */
public interface IDdfDataFrame {
    byte[] getFrameBytes();

    int getFrameSize();
}
