// Stand-in of the station API, written for this project.
package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A user prototype: the pattern for users the station takes from another authority (LDAP), named
 * by the attribute the LDAP scheme's prototypeAttr reads. Kept under the user service's
 * prototypes folder with its name as the slot name.
 */
public class BUserPrototype extends BComponent {

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BUserPrototype.class);
}
