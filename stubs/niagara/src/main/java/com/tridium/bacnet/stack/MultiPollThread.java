// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.bacnet.stack;

/** A thread running a multi-poll's run() loop. */
public class MultiPollThread {
    private final Thread thread;

    public MultiPollThread(BBacnetMultiPoll poll, String name, int index) {
        thread = new Thread(poll, name + index);
        thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    public void stop() {
        thread.interrupt();
    }
}
