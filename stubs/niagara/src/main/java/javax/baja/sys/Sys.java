// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.baja.registry.Registry;

/**
 * Entry point of the component model: type loading, the local station, services and the two home
 * folders. A stand-in station program sets the station and the folders before starting it.
 */
public final class Sys {
    private static final Map<Class<?>, Type> TYPES_BY_CLASS = new ConcurrentHashMap<>();
    private static final Map<String, Type> TYPES_BY_SPEC = new ConcurrentHashMap<>();
    private static final Registry REGISTRY = new Registry() {
        @Override
        public Type getType(String typeSpec) {
            return findType(typeSpec);
        }
    };

    private static volatile BStation station;
    private static volatile File niagaraHome;
    private static volatile File stationHome;

    private Sys() {
    }

    public static Type loadType(Class<?> cls) {
        Type type = TYPES_BY_CLASS.get(cls);
        if (type == null) {
            Class<?> sup = cls.getSuperclass();
            Type superType = sup != null && BObject.class.isAssignableFrom(sup) ? loadType(sup) : null;
            type = TYPES_BY_CLASS.computeIfAbsent(cls, c -> new Type(c, superType));
            TYPES_BY_SPEC.putIfAbsent(type.getTypeSpec(), type);
        }
        type.scan();
        return type;
    }

    public static Registry getRegistry() {
        return REGISTRY;
    }

    /**
     * Finds a type by spec: a loaded one, else a class named B&lt;Name&gt; in the module's API package,
     * else one in modules/&lt;module&gt;.jar under the home folder (loading runs its static initialiser).
     */
    private static Type findType(String spec) {
        Type type = spec == null ? null : TYPES_BY_SPEC.get(spec);
        if (type != null) {
            return type;
        }
        int colon = spec == null ? -1 : spec.indexOf(':');
        if (colon <= 0) {
            throw new TypeNotFoundException(String.valueOf(spec));
        }
        String module = spec.substring(0, colon);
        String name = spec.substring(colon + 1);
        tryLoad(("baja".equals(module) ? "javax.baja.sys" : "javax.baja." + module) + ".B" + name);
        tryLoad("com.tridium." + module + ".B" + name);
        File jar = new File(getNiagaraHome(), "modules/" + module + ".jar");
        if (!TYPES_BY_SPEC.containsKey(spec) && jar.isFile()) {
            try (JarFile jarFile = new JarFile(jar)) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    String entry = entries.nextElement().getName();
                    if (entry.equals("B" + name + ".class") || entry.endsWith("/B" + name + ".class")) {
                        tryLoad(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
                    }
                }
            } catch (IOException e) {
                // unreadable module: the type stays unknown
            }
        }
        type = TYPES_BY_SPEC.get(spec);
        if (type == null) {
            throw new TypeNotFoundException(spec);
        }
        return type;
    }

    private static void tryLoad(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> cls = Class.forName(className, true, loader != null ? loader : Sys.class.getClassLoader());
            if (BObject.class.isAssignableFrom(cls) || BInterface.class.isAssignableFrom(cls)) {
                loadType(cls);
            }
        } catch (ClassNotFoundException | LinkageError e) {
            // not there
        }
    }

    public static BStation getStation() {
        return station;
    }

    public static void setStation(BStation localStation) {
        station = localStation;
    }

    /** The first component of the given type under the local station's /Services, searched breadth first. */
    public static BComponent getService(Type type) {
        BStation local = station;
        if (local != null && type != null) {
            Deque<BComponent> queue = new ArrayDeque<>();
            queue.add(local.getServices());
            while (!queue.isEmpty()) {
                for (BComponent child : queue.poll().getChildren(BComponent.class)) {
                    if (type.getTypeClass().isInstance(child)) {
                        return child;
                    }
                    queue.add(child);
                }
            }
        }
        throw new ServiceNotFoundException(String.valueOf(type));
    }

    public static File getNiagaraHome() {
        File home = niagaraHome;
        // With no folder set, this stub falls back to the working directory, while Niagara takes
        // its home from the installation's niagara.home system property.
        return home != null ? home : new File(System.getProperty("user.dir")).getAbsoluteFile();
    }

    public static void setNiagaraHome(File folder) {
        niagaraHome = folder;
    }

    public static File getStationHome() {
        File home = stationHome;
        return home != null ? home : getNiagaraHome();
    }

    public static void setStationHome(File folder) {
        stationHome = folder;
    }

    public static InetAddress getLocalHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
