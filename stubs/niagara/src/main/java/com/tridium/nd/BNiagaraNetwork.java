// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.nd;

import com.tridium.nd.point.BNiagaraProxyExt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Network of other stations. The stand-in has no other stations: while it runs it polls, every
 * second, each point below it whose proxy extension reads a point of another station, reading
 * the point of this station that the extension's point id names and handing its value to the
 * extension. A reading or a value of the point that differs from the last poll's is logged.
 */
public class BNiagaraNetwork extends BComponent {
    private static final Logger LOG = Logger.getLogger("niagaraNetwork");

    private final Map<BNiagaraProxyExt, String> lastPolls = new ConcurrentHashMap<>();
    private ScheduledExecutorService poller;

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BNiagaraNetwork.class);

    @Override
    public void started() throws Exception {
        super.started();
        poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "NiagaraNetwork:poll");
            thread.setDaemon(true);
            return thread;
        });
        poller.scheduleWithFixedDelay(this::poll, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void stopped() throws Exception {
        poller.shutdownNow();
        super.stopped();
    }

    private void poll() {
        List<BNiagaraProxyExt> exts = new ArrayList<>();
        collect(this, exts);
        for (BNiagaraProxyExt ext : exts) {
            BObject source;
            try {
                source = BOrd.make("station:|slot:" + ext.getPointId()).get();
            } catch (RuntimeException e) {
                source = null;
            }
            BControlPoint point = ext.getParentPoint();
            if (!(source instanceof BControlPoint) || point == null) {
                continue;
            }
            BValue reading = ((BControlPoint) source).get("out").newCopy();
            ext.readOk((BStatusValue) reading);
            String poll = reading + " -> " + point.get("out");
            if (!poll.equals(lastPolls.put(ext, poll))) {
                LOG.info(point.getSlotPath() + " read " + reading + " from " + ext.getPointId() + "; the point shows " + point.get("out"));
            }
        }
    }

    private static void collect(BComponent component, List<BNiagaraProxyExt> exts) {
        for (BComponent child : component.getChildren(BComponent.class)) {
            if (child instanceof BNiagaraProxyExt) {
                exts.add((BNiagaraProxyExt) child);
            } else {
                collect(child, exts);
            }
        }
    }
}
