// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.SlotPath;

/**
 * An object with slots. Frozen property values are made on first access (a complex default is
 * copied for each instance), so constructors and static initialisers never need the type. Complex
 * values know their parent and the property holding them.
 */
public abstract class BComplex extends BValue {
    static final Logger LOG = Logger.getLogger("station");

    private final Object lock = new Object();
    private final Map<Property, BValue> values = new HashMap<>();
    private final List<Property> dynamic = new ArrayList<>();
    private volatile BComplex parent;
    private volatile Property propertyInParent;

    protected static Property newProperty(int flags, boolean defaultValue, BFacets facets) {
        return newProperty(flags, BBoolean.make(defaultValue), facets);
    }

    protected static Property newProperty(int flags, int defaultValue, BFacets facets) {
        return newProperty(flags, BInteger.make(defaultValue), facets);
    }

    protected static Property newProperty(int flags, double defaultValue, BFacets facets) {
        return newProperty(flags, BDouble.make(defaultValue), facets);
    }

    protected static Property newProperty(int flags, String defaultValue, BFacets facets) {
        return newProperty(flags, BString.make(defaultValue), facets);
    }

    protected static Property newProperty(int flags, BValue defaultValue, BFacets facets) {
        // Flags and facets are ignored here, whereas in Niagara the property keeps them and
        // reports them through its getFlags and getFacets.
        return new Property(null, defaultValue, false);
    }

    private Type type() {
        Type t = getType();
        return t != null ? t : Sys.loadType(getClass());
    }

    public BComplex getParent() {
        return parent;
    }

    /** The nearest enclosing component. */
    public BComponent getParentComponent() {
        for (BComplex p = parent; p != null; p = p.parent) {
            if (p instanceof BComponent) {
                return (BComponent) p;
            }
        }
        return null;
    }

    public String getName() {
        Property p = propertyInParent;
        return p == null ? null : p.getName();
    }

    /** The display name its parent component set for its slot, else its unescaped slot name. */
    public String getDisplayName(Context cx) {
        String name = getName();
        String displayName = parent instanceof BComponent ? ((BComponent) parent).getSlotDisplayName(name, cx) : null;
        if (displayName != null) {
            return displayName;
        }
        return name == null ? getType().getTypeName() : SlotPath.unescape(name);
    }

    public String getTypeDisplayName(Context cx) {
        return getType().getTypeName();
    }

    /** Path of slot names from the root of the tree, e.g. slot:/Drivers/Net/Device. */
    public SlotPath getSlotPath() {
        Deque<String> names = new ArrayDeque<>();
        for (BComplex c = this; c.parent != null; c = c.parent) {
            names.addFirst(c.getName());
        }
        return new SlotPath("/" + String.join("/", names));
    }

    /** A frozen or dynamic property by name; frozen ones of the most derived class win. */
    public Property getProperty(String name) {
        if (name == null) {
            return null;
        }
        Property p = type().getProperty(name);
        if (p != null) {
            return p;
        }
        synchronized (lock) {
            for (Property d : dynamic) {
                if (name.equals(d.getName())) {
                    return d;
                }
            }
        }
        return null;
    }

    /** Frozen properties in declaration order, then dynamic ones in the order they were added. */
    List<Property> propertyList() {
        List<Property> all = new ArrayList<>(type().getProperties());
        synchronized (lock) {
            all.addAll(dynamic);
        }
        return all;
    }

    public BValue get(String name) {
        Property p = getProperty(name);
        return p == null ? null : get(p);
    }

    public BValue get(Property p) {
        BValue value;
        synchronized (lock) {
            if (values.containsKey(p)) {
                return values.get(p);
            }
            if (p.isDynamic()) {
                return null;
            }
            value = p.getDefaultValue();
            if (value instanceof BComplex) {
                value = value.newCopy();
                attach((BComplex) value, p);
            }
            values.put(p, value);
        }
        return value;
    }

    public void set(Property p, BValue value, Context cx) {
        if (value instanceof BComplex) {
            BComplex child = (BComplex) value;
            if (child.parent != null && !(child.parent == this && child.propertyInParent == p)) {
                // Niagara throws AlreadyParentedException when the value already has a parent,
                // while this stub throws IllegalArgumentException.
                throw new IllegalArgumentException("Value is already in " + child.parent.getSlotPath());
            }
        }
        BValue old;
        synchronized (lock) {
            if (p.isDynamic() && !dynamic.contains(p)) {
                throw new IllegalArgumentException("Not a slot of this object: " + p.getName());
            }
            old = values.put(p, value);
            if (value instanceof BComplex) {
                attach((BComplex) value, p);
            }
        }
        if (old == value) {
            return;
        }
        if (old instanceof BComplex && ((BComplex) old).parent == this) {
            detach((BComplex) old);
        }
        if (this instanceof BComponent && ((BComponent) this).isRunning()) {
            if (old instanceof BComponent) {
                ((BComponent) old).stopTree();
            }
            if (value instanceof BComponent) {
                ((BComponent) value).startTree();
            }
        }
        if (!Objects.equals(old, value)) {
            fireChanged(p, cx);
        }
    }

    /** Changes of a component's slots go to its changed(); changes inside a struct go up to the component holding it. */
    void fireChanged(Property p, Context cx) {
        if (this instanceof BComponent) {
            BComponent component = (BComponent) this;
            if (component.isRunning()) {
                try {
                    component.changed(p, cx);
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "changed(" + p.getName() + ") failed on " + getSlotPath(), e);
                }
            }
        } else if (parent != null && propertyInParent != null) {
            parent.fireChanged(propertyInParent, cx);
        }
    }

    public boolean getBoolean(Property p) {
        return ((BBoolean) get(p)).getBoolean();
    }

    public int getInt(Property p) {
        return ((BInteger) get(p)).getInt();
    }

    public double getDouble(Property p) {
        return ((BDouble) get(p)).getDouble();
    }

    public String getString(Property p) {
        BValue v = get(p);
        return v == null ? null : v.toString();
    }

    public void setBoolean(Property p, boolean v, Context cx) {
        set(p, BBoolean.make(v), cx);
    }

    public void setInt(Property p, int v, Context cx) {
        set(p, BInteger.make(v), cx);
    }

    public void setDouble(Property p, double v, Context cx) {
        set(p, BDouble.make(v), cx);
    }

    public void setString(Property p, String v, Context cx) {
        set(p, BString.make(v), cx);
    }

    Property addDynamic(String name, BValue value) {
        if (value instanceof BComplex && ((BComplex) value).parent != null) {
            throw new IllegalArgumentException("Value is already in " + ((BComplex) value).parent.getSlotPath());
        }
        synchronized (lock) {
            String slotName = name != null ? name : uniqueName(SlotPath.escape(value.getType().getTypeName()));
            if (getProperty(slotName) != null) {
                // Niagara reports a duplicate slot name with DuplicateSlotException, while this
                // stub throws IllegalArgumentException.
                throw new IllegalArgumentException("Duplicate slot name '" + slotName + "' in " + getSlotPath());
            }
            Property p = new Property(slotName, null, true);
            dynamic.add(p);
            values.put(p, value);
            if (value instanceof BComplex) {
                attach((BComplex) value, p);
            }
            return p;
        }
    }

    private String uniqueName(String base) {
        String candidate = base;
        for (int i = 1; getProperty(candidate) != null; i++) {
            candidate = base + i;
        }
        return candidate;
    }

    BValue removeDynamic(Property p) {
        BValue old;
        synchronized (lock) {
            if (!dynamic.remove(p)) {
                return null;
            }
            old = values.remove(p);
        }
        if (old instanceof BComplex) {
            detach((BComplex) old);
        }
        return old;
    }

    private void attach(BComplex child, Property p) {
        child.parent = this;
        child.propertyInParent = p;
    }

    private static void detach(BComplex child) {
        child.parent = null;
        child.propertyInParent = null;
    }

    /** A new instance of the same class with copies of the slot values set so far; unset ones keep defaulting lazily. */
    @Override
    public BValue newCopy() {
        BComplex copy;
        try {
            Constructor<? extends BComplex> constructor = getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            copy = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + getClass().getName(), e);
        }
        Map<Property, BValue> snapshot = new LinkedHashMap<>();
        List<Property> dynamicSnapshot;
        synchronized (lock) {
            for (Map.Entry<Property, BValue> e : values.entrySet()) {
                if (!e.getKey().isDynamic()) {
                    snapshot.put(e.getKey(), e.getValue());
                }
            }
            dynamicSnapshot = new ArrayList<>(dynamic);
            for (Property p : dynamicSnapshot) {
                snapshot.put(p, values.get(p));
            }
        }
        for (Map.Entry<Property, BValue> e : snapshot.entrySet()) {
            BValue v = e.getValue() == null ? null : e.getValue().newCopy();
            if (e.getKey().isDynamic()) {
                copy.addDynamic(e.getKey().getName(), v);
            } else {
                copy.set(e.getKey(), v, null);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        String name = getName();
        return getType().getTypeSpec() + (name == null ? "" : " " + getSlotPath());
    }
}
