// Stand-in of the station API, written for this project.
package javax.baja.user;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A user of the station, kept under the user service with its name as the slot name. */
public class BUser extends BComponent {
    /**
     * This stub keeps the password as a plain string and compares it as such. Niagara's user
     * password property holds a BPassword, which is stored hashed.
     */
    public static final Property password = newProperty(0, "", null);
    /** The user's permission level, by name. */
    public static final Property permissions = newProperty(0, "", null);
    /** The tenant a tenant's user belongs to; empty for the site's own users. */
    public static final Property tenantId = newProperty(0, "", null);
    /** When the account stops working; NULL for never. */
    public static final Property expiration = newProperty(0, BAbsTime.NULL, null);

    public String getPassword() { return getString(password); }
    public void setPassword(String v) { setString(password, v, null); }
    public String getPermissions() { return getString(permissions); }
    public void setPermissions(String v) { setString(permissions, v, null); }
    public String getTenantId() { return getString(tenantId); }
    public void setTenantId(String v) { setString(tenantId, v, null); }
    public BAbsTime getExpiration() { return (BAbsTime) get(expiration); }
    public void setExpiration(BAbsTime v) { set(expiration, v, null); }

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BUser.class);
}
