// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.naming;

import java.io.File;

import javax.baja.file.BDataFile;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;

/**
 * An object-resolution descriptor: queries "scheme:body" joined by '|', resolved left to right.
 * Schemes: station: (the component space of the base's station, or of the local station when the
 * base is null), slot: (absolute "/a/b" from the tree's root, or relative to a complex base),
 * service:module:Type (a service of the local station), bql:SELECT ... FROM module:Type, and
 * file: ("^" the station home, "!" the home folder).
 */
public final class BOrd extends BValue {
    public static final BOrd NULL = new BOrd("null");

    private final String ord;

    private BOrd(String ord) {
        this.ord = ord;
    }

    public static BOrd make(String ord) {
        return ord == null || ord.trim().isEmpty() || "null".equals(ord.trim()) ? NULL : new BOrd(ord.trim());
    }

    public static BOrd make(BOrd base, BOrd child) {
        if (base == null || base == NULL) {
            return child == null ? NULL : child;
        }
        return child == null || child == NULL ? base : new BOrd(base.ord + "|" + child.ord);
    }

    public BObject get() {
        return resolve().get();
    }

    public OrdTarget resolve() {
        return resolve(null);
    }

    public OrdTarget resolve(BObject base) {
        if (this == NULL) {
            throw new NullOrdException("null ord");
        }
        BObject current = base;
        for (String query : ord.split("\\|")) {
            int colon = query.indexOf(':');
            if (colon <= 0) {
                throw new SyntaxException("Not a query: '" + query + "' in " + ord);
            }
            String scheme = query.substring(0, colon).trim();
            String body = query.substring(colon + 1).trim();
            switch (scheme) {
                case "station":
                    current = stationSpace(current);
                    break;
                case "slot":
                    current = slot(current, body);
                    break;
                case "service":
                    current = service(body);
                    break;
                case "bql":
                    current = Bql.query(current, body);
                    break;
                case "file":
                    current = file(body);
                    break;
                // Any other scheme ends here, so common queries such as local: or h: throw
                // UnknownSchemeException in this stub, while Niagara resolves them.
                default:
                    throw new UnknownSchemeException("Unknown scheme '" + scheme + "' in " + ord);
            }
        }
        return new OrdTarget(current);
    }

    private BComponentSpace stationSpace(BObject base) {
        if (base instanceof BComponentSpace) {
            return (BComponentSpace) base;
        }
        if (base instanceof BComplex) {
            BComplex root = top((BComplex) base);
            if (root instanceof BStation) {
                return ((BStation) root).getComponentSpace();
            }
        } else if (base != null) {
            throw new InvalidOrdBaseException("Cannot resolve " + ord + " against " + base.getType());
        }
        BStation local = Sys.getStation();
        if (local == null) {
            throw new UnresolvedException("No station for " + ord);
        }
        return local.getComponentSpace();
    }

    private BObject slot(BObject base, String path) {
        BObject node;
        if (base instanceof BComponentSpace) {
            node = ((BComponentSpace) base).getRootComponent();
        } else if (base instanceof BComplex) {
            node = path.startsWith("/") ? top((BComplex) base) : base;
        } else if (base == null) {
            node = stationSpace(null).getRootComponent();
        } else {
            throw new InvalidOrdBaseException("Cannot resolve " + ord + " against " + base.getType());
        }
        for (String name : path.split("/")) {
            if (name.isEmpty() || ".".equals(name)) {
                continue;
            }
            BObject next = null;
            if (node instanceof BComplex) {
                next = "..".equals(name) ? ((BComplex) node).getParent() : ((BComplex) node).get(name);
            }
            if (next == null) {
                throw new UnresolvedException("No slot '" + name + "' for " + ord);
            }
            node = next;
        }
        return node;
    }

    private BObject service(String typeSpec) {
        try {
            Type type = Sys.getRegistry().getType(typeSpec);
            return Sys.getService(type);
        } catch (TypeNotFoundException | ServiceNotFoundException e) {
            throw new UnresolvedException("No service for " + ord + ": " + e.getMessage());
        }
    }

    private BObject file(String path) {
        File file;
        if (path.startsWith("^")) {
            file = new File(Sys.getStationHome(), path.substring(1));
        } else if (path.startsWith("!")) {
            file = new File(Sys.getNiagaraHome(), path.substring(1));
        } else {
            file = new File(path);
            if (!file.isAbsolute()) {
                file = new File(Sys.getStationHome(), path);
            }
        }
        // Only plain files resolve. A folder, such as the station home that "file:^" names, throws
        // UnresolvedException in this stub, while Niagara resolves a folder ord to the folder.
        if (!file.isFile()) {
            throw new UnresolvedException("No file for " + ord);
        }
        return new BDataFile(file);
    }

    static BComplex top(BComplex c) {
        BComplex root = c;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BOrd && ((BOrd) o).ord.equals(ord);
    }

    @Override
    public int hashCode() {
        return ord.hashCode();
    }

    @Override
    public String toString() {
        return ord;
    }
}
