// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.baja.agent.AgentList;
import javax.baja.util.BFormat;

/**
 * A node of the station tree: dynamic children, links, actions and the lifecycle callbacks. A
 * component is running between its station's start and stop, or from being added to a running
 * parent until it is removed.
 */
public class BComponent extends BComplex {
    private volatile boolean running;
    private final Map<String, BFormat> displayNames = new ConcurrentHashMap<>();

    protected static Action newAction(int flags, BFacets facets) {
        return new Action();
    }

    protected static Topic newTopic(int flags, BFacets facets) {
        return new Topic();
    }

    /** Adds a dynamic slot; a null name is made from the value's type name. */
    public Property add(String name, BValue value) {
        Objects.requireNonNull(value, "value");
        // Only the parent's isChildLegal is consulted here; Niagara also asks the child through
        // isParentLegal before adding it.
        if (value instanceof BComponent && !isChildLegal((BComponent) value)) {
            throw new IllegalArgumentException(value.getType() + " is not a legal child of " + getSlotPath());
        }
        Property p = addDynamic(name, value);
        if (running) {
            if (value instanceof BComponent) {
                ((BComponent) value).startTree();
            }
            try {
                added(p, null);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "added(" + p.getName() + ") failed on " + getSlotPath(), e);
            }
        }
        return p;
    }

    public void remove(String name) {
        Property p = getProperty(name);
        if (p == null || !p.isDynamic()) {
            throw new IllegalArgumentException("No dynamic slot '" + name + "' in " + getSlotPath());
        }
        BValue old = get(p);
        if (old instanceof BComponent) {
            ((BComponent) old).stopTree();
        }
        // No removed() callback is made here, unlike Niagara, which calls removed(property,
        // oldValue, context) on the parent after a dynamic slot is taken out.
        removeDynamic(p);
        displayNames.remove(name);
    }

    /** Sets the name a slot of this component is shown by; a null name shows the slot name again. */
    public void setDisplayName(Slot slot, BFormat displayName, Context cx) {
        if (displayName == null) {
            displayNames.remove(slot.getName());
        } else {
            displayNames.put(slot.getName(), displayName);
        }
    }

    /** The name a slot of this component is shown by, or null when none was set. */
    String getSlotDisplayName(String slotName, Context cx) {
        BFormat displayName = slotName == null ? null : displayNames.get(slotName);
        return displayName == null ? null : displayName.format(this, cx);
    }

    /** Slot values that are instances of the class, in slot order. */
    @SuppressWarnings("unchecked")
    public <T> T[] getChildren(Class<T> cls) {
        List<T> found = new ArrayList<>();
        for (Property p : propertyList()) {
            BValue v = get(p);
            if (cls.isInstance(v)) {
                found.add(cls.cast(v));
            }
        }
        return found.toArray((T[]) Array.newInstance(cls, found.size()));
    }

    public BLink[] getLinks() {
        return getChildren(BLink.class);
    }

    /** The links anywhere in this component's tree whose source is this component's slot. */
    public Knob[] getKnobs(Slot slot) {
        BComplex root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        List<Knob> knobs = new ArrayList<>();
        if (root instanceof BComponent) {
            ((BComponent) root).walk(c -> {
                for (BLink link : c.getLinks()) {
                    if (link.getEnabled() && slot.getName().equals(link.getSourceSlotName())
                            && link.getSourceComponent() == this) {
                        knobs.add(new Knob(c, link.getTargetSlotName()));
                    }
                }
            });
        }
        return knobs.toArray(new Knob[0]);
    }

    /** Sends an event along the topic's links: each target runs its action named by the link. */
    public void fire(Topic topic, BValue event, Context cx) {
        for (Knob knob : getKnobs(topic)) {
            try {
                knob.getTargetComponent().invokeNamed(knob.getTargetSlotName(), event);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Link from " + getSlotPath() + "/" + topic.getName() + " failed", e);
            }
        }
    }

    /** Runs the action: calls the public method "do" + capitalised action name, with the argument if it takes one. */
    public BValue invoke(Action action, BValue arg, Context cx) {
        return invokeNamed(action.getName(), arg);
    }

    BValue invokeNamed(String slotName, BValue arg) {
        String methodName = "do" + Character.toUpperCase(slotName.charAt(0)) + slotName.substring(1);
        Method best = null;
        for (Method m : getClass().getMethods()) {
            if (!m.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] params = m.getParameterTypes();
            if (params.length == 1 && (arg == null || params[0].isInstance(arg))) {
                best = m;
                break;
            }
            if (params.length == 0) {
                best = m;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("No action " + slotName + " on " + getType());
        }
        try {
            Object result = best.getParameterCount() == 0 ? best.invoke(this) : best.invoke(this, arg);
            return result instanceof BValue ? (BValue) result : null;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("Action " + slotName + " failed", cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void lease() {
    }

    public void lease(int depth) {
    }

    public boolean isRunning() {
        return running;
    }

    public void started() throws Exception {
    }

    public void stopped() throws Exception {
    }

    public void stationStarted() throws Exception {
    }

    public void atSteadyState() throws Exception {
    }

    public void changed(Property property, Context cx) {
    }

    public void added(Property property, Context cx) {
    }

    public boolean isChildLegal(BComponent child) {
        return true;
    }

    /**
     * Always an empty list in this stub, while Niagara lists the agents, such as views, registered
     * for the component's type.
     */
    public AgentList getAgents(Context cx) {
        return new AgentList();
    }

    /** Marks this component running and calls started(), then does the same for its component children. */
    void startTree() {
        if (running) {
            return;
        }
        running = true;
        call("started", this::started);
        for (BComponent child : getChildren(BComponent.class)) {
            child.startTree();
        }
    }

    /** Stops the children first, then calls stopped() and marks this component stopped. */
    void stopTree() {
        if (!running) {
            return;
        }
        BComponent[] children = getChildren(BComponent.class);
        for (int i = children.length - 1; i >= 0; i--) {
            children[i].stopTree();
        }
        call("stopped", this::stopped);
        running = false;
    }

    /** Visits this component and all components below it, parents first. */
    void walk(Consumer<BComponent> visitor) {
        visitor.accept(this);
        for (BComponent child : getChildren(BComponent.class)) {
            child.walk(visitor);
        }
    }

    interface Callback {
        void run() throws Exception;
    }

    void call(String what, Callback callback) {
        try {
            callback.run();
        } catch (Exception | LinkageError e) {
            LOG.log(Level.WARNING, what + "() failed on " + getSlotPath(), e);
        }
    }
}
