// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

import javax.baja.naming.BOrd;

/**
 * A link, held by its target component: events of the source slot (found by ORD) run the target's
 * slot of the given name.
 */
public class BLink extends BStruct {
    public static final Property sourceOrd = newProperty(0, BOrd.NULL, null);
    public static final Property sourceSlotName = newProperty(0, "", null);
    public static final Property targetSlotName = newProperty(0, "", null);
    public static final Property enabled = newProperty(0, true, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BLink.class);

    public BLink() {
    }

    public BLink(BOrd sourceOrd, String sourceSlot, String targetSlot, boolean enabled) {
        set(BLink.sourceOrd, sourceOrd, null);
        setString(sourceSlotName, sourceSlot, null);
        setString(targetSlotName, targetSlot, null);
        setBoolean(BLink.enabled, enabled, null);
    }

    public String getSourceSlotName() {
        return getString(sourceSlotName);
    }

    public String getTargetSlotName() {
        return getString(targetSlotName);
    }

    public boolean getEnabled() {
        return getBoolean(enabled);
    }

    /** The source resolved against the tree this link is in; null when it does not resolve to a component. */
    public BComponent getSourceComponent() {
        BComplex root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        try {
            BObject source = ((BOrd) get(sourceOrd)).resolve(root).get();
            return source instanceof BComponent ? (BComponent) source : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
