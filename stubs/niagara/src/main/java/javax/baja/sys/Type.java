// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.registry.TypeInfo;

/**
 * The type of a class of the component model, with spec "module:Name". Its frozen slots are the
 * static Slot fields of the class in declaration order, named after the fields; the super type's
 * properties come first.
 */
public final class Type {
    private final Class<?> typeClass;
    private final Type superType;
    private final String moduleName;
    private final String typeName;
    private final TypeInfo info = new TypeInfo() {
        @Override
        public Type getType() {
            return Type.this;
        }
    };
    private volatile List<Property> ownProperties = Collections.emptyList();
    private volatile boolean complete;

    Type(Class<?> typeClass, Type superType) {
        this.typeClass = typeClass;
        this.superType = superType;
        this.moduleName = moduleOf(typeClass);
        String simple = typeClass.getSimpleName();
        this.typeName = simple.length() > 1 && simple.charAt(0) == 'B' && Character.isUpperCase(simple.charAt(1))
                ? simple.substring(1) : simple;
    }

    /**
     * This stub makes a type's module name from its Java package, with fixed cases for the station
     * module's package and the javax.baja and com.tridium packages; in Niagara a type's module is
     * the module that registers it.
     */
    private static String moduleOf(Class<?> c) {
        String pkg = c.getPackageName();
        if (pkg.startsWith("com.fendenex.environet")) {
            return "environetCore";
        }
        String[] parts = pkg.split("\\.");
        if (pkg.startsWith("javax.baja.") || pkg.startsWith("com.tridium.")) {
            return "sys".equals(parts[2]) && pkg.startsWith("javax.") ? "baja" : parts[2];
        }
        return parts[parts.length - 1];
    }

    /** Reads the static slot fields; a field still null (class initialisation under way) makes it retry later. */
    synchronized void scan() {
        if (complete) {
            return;
        }
        List<Property> props = new ArrayList<>();
        boolean allSet = true;
        for (Field f : typeClass.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) {
                continue;
            }
            try {
                f.setAccessible(true);
                Slot slot = (Slot) f.get(null);
                if (slot == null) {
                    allSet = false;
                    continue;
                }
                slot.nameIfUnnamed(f.getName());
                if (slot instanceof Property) {
                    props.add((Property) slot);
                }
            } catch (IllegalAccessException | RuntimeException e) {
                allSet = false;
            }
        }
        ownProperties = Collections.unmodifiableList(props);
        complete = allSet;
    }

    List<Property> getProperties() {
        if (!complete) {
            scan();
        }
        if (superType == null) {
            return ownProperties;
        }
        List<Property> all = new ArrayList<>(superType.getProperties());
        all.addAll(ownProperties);
        return all;
    }

    Property getProperty(String name) {
        if (!complete) {
            scan();
        }
        for (Property p : ownProperties) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        return superType == null ? null : superType.getProperty(name);
    }

    public TypeInfo getTypeInfo() {
        return info;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getTypeSpec() {
        return moduleName + ":" + typeName;
    }

    public Class<?> getTypeClass() {
        return typeClass;
    }

    @Override
    public String toString() {
        return getTypeSpec();
    }
}
