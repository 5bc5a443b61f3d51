// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** One link seen from its source: which component and slot it leads to. */
public final class Knob {
    private final BComponent target;
    private final String targetSlotName;

    Knob(BComponent target, String targetSlotName) {
        this.target = target;
        this.targetSlotName = targetSlotName;
    }

    public BComponent getTargetComponent() {
        return target;
    }

    String getTargetSlotName() {
        return targetSlotName;
    }
}
