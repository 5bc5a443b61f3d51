// Stand-in of the station API, written for this project.
package javax.baja.user;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's users, in memory: one BUser child per user, named after the user. */
public class BUserService extends BComponent {

    public BUser getUser(String name) {
        return name == null ? null : (BUser) get(name);
    }

    public BUser[] getUsers() {
        return getChildren(BUser.class);
    }

    /** A user who exists, has not expired and gives this password. */
    public boolean authenticate(String name, String password) {
        BUser user = getUser(name);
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
