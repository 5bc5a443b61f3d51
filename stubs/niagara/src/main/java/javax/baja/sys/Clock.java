// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/** Time: ticks are monotonic milliseconds; scheduled actions run on one daemon timer thread. */
public final class Clock {
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Clock");
        t.setDaemon(true);
        return t;
    });

    private Clock() {
    }

    public static long ticks() {
        return System.nanoTime() / 1_000_000L;
    }

    public static BAbsTime time() {
        return BAbsTime.make(System.currentTimeMillis());
    }

    /** A scheduled action, which can be cancelled before it runs. */
    public static final class Ticket {
        private final ScheduledFuture<?> future;

        private Ticket(ScheduledFuture<?> future) {
            this.future = future;
        }

        public void cancel() {
            future.cancel(false);
        }
    }

    /** Invokes the action on the component once the delay has passed. */
    public static Ticket schedule(BComponent component, BRelTime delay, Action action, BValue arg) {
        return new Ticket(TIMER.schedule(() -> {
            try {
                component.invoke(action, arg, null);
            } catch (RuntimeException e) {
                BComplex.LOG.log(Level.WARNING, "Scheduled " + action.getName() + " failed on " + component.getSlotPath(), e);
            }
        }, Math.max(0L, delay.getMillis()), TimeUnit.MILLISECONDS));
    }
}
