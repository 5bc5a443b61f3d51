// Stand-in of the station API, written for this project.
package javax.baja.user;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * The station's users, in memory: one BUser child per user, named after the user; and the user
 * prototypes, one BUserPrototype per prototype in the folder prototypes, named after the prototype.
 */
public class BUserService extends BComponent {
    public static final Property prototypes = newProperty(0, new BFolder(), null);

    public BUser getUser(String name) {
        BValue user = name == null ? null : get(name);
        return user instanceof BUser ? (BUser) user : null;
    }

    public BUser[] getUsers() {
        return getChildren(BUser.class);
    }

    public BComponent getPrototypes() {
        return (BComponent) get(prototypes);
    }

    public BUserPrototype getPrototype(String name) {
        if (name == null) {
            return null;
        }
        BValue prototype = getPrototypes().get(name);
        return prototype instanceof BUserPrototype ? (BUserPrototype) prototype : null;
    }

    public BUserPrototype[] getUserPrototypes() {
        return getPrototypes().getChildren(BUserPrototype.class);
    }

    /** A user who exists, has not expired and gives this password. */
    public boolean authenticate(String name, String password) {
        BUser user = getUser(name);
        // The check here compares the given text with the stored password string as it is. Niagara
        // checks the password against the user's stored BPassword instead.
        if (user == null || password == null || !password.equals(user.getPassword())) {
            return false;
        }
        BAbsTime expiration = user.getExpiration();
        return expiration.equals(BAbsTime.NULL) || expiration.getMillis() > Clock.time().getMillis();
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BUserService.class);
}
