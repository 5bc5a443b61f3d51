// Stand-in of the station API, written for this project.
package javax.baja.ldap;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's LDAP authentication settings: the directory server, where users are found and
 * which of their attributes name the login, e-mail, full name and user prototype. The stand-in
 * keeps the settings; it does not connect to a directory.
 */
public class BLdapScheme extends BComponent {
    /** The directory's kind: ActiveDirectoryConfig, LdapV2Config or LdapV3Config. */
    public static final Property ldapType = newProperty(0, "ActiveDirectoryConfig", null);
    public static final Property connectionPoolingEnabled = newProperty(0, false, null);
    public static final Property connectionUrl = newProperty(0, "", null);
    public static final Property ssl = newProperty(0, false, null);
    public static final Property userLoginAttr = newProperty(0, "", null);
    public static final Property userBase = newProperty(0, "", null);
    public static final Property emailAttr = newProperty(0, "", null);
    public static final Property fullNameAttr = newProperty(0, "", null);
    public static final Property prototypeAttr = newProperty(0, "", null);
    public static final Property cacheExpiration = newProperty(0, BRelTime.DEFAULT, null);
    /** In milliseconds. */
    public static final Property connectionTimeout = newProperty(0, 0, null);
    public static final Property domain = newProperty(0, "", null);
    public static final Property connectionUser = newProperty(0, "", null);
    public static final Property connectionPassword = newProperty(0, "", null);
    public static final Property bindFormat = newProperty(0, "", null);
    /** simple, cramMd5 or digestMd5. */
    public static final Property authenticationMechanism = newProperty(0, "simple", null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BLdapScheme.class);

    public String getLdapType() { return getString(ldapType); }
    public void setLdapType(String v) { setString(ldapType, v, null); }
    public boolean getConnectionPoolingEnabled() { return getBoolean(connectionPoolingEnabled); }
    public void setConnectionPoolingEnabled(boolean v) { setBoolean(connectionPoolingEnabled, v, null); }
    public String getConnectionUrl() { return getString(connectionUrl); }
    public void setConnectionUrl(String v) { setString(connectionUrl, v, null); }
    public boolean getSsl() { return getBoolean(ssl); }
    public void setSsl(boolean v) { setBoolean(ssl, v, null); }
    public String getUserLoginAttr() { return getString(userLoginAttr); }
    public void setUserLoginAttr(String v) { setString(userLoginAttr, v, null); }
    public String getUserBase() { return getString(userBase); }
    public void setUserBase(String v) { setString(userBase, v, null); }
    public String getEmailAttr() { return getString(emailAttr); }
    public void setEmailAttr(String v) { setString(emailAttr, v, null); }
    public String getFullNameAttr() { return getString(fullNameAttr); }
    public void setFullNameAttr(String v) { setString(fullNameAttr, v, null); }
    public String getPrototypeAttr() { return getString(prototypeAttr); }
    public void setPrototypeAttr(String v) { setString(prototypeAttr, v, null); }
    public BRelTime getCacheExpiration() { return (BRelTime) get(cacheExpiration); }
    public void setCacheExpiration(BRelTime v) { set(cacheExpiration, v, null); }
    public int getConnectionTimeout() { return getInt(connectionTimeout); }
    public void setConnectionTimeout(int v) { setInt(connectionTimeout, v, null); }
    public String getDomain() { return getString(domain); }
    public void setDomain(String v) { setString(domain, v, null); }
    public String getConnectionUser() { return getString(connectionUser); }
    public void setConnectionUser(String v) { setString(connectionUser, v, null); }
    public String getConnectionPassword() { return getString(connectionPassword); }
    public void setConnectionPassword(String v) { setString(connectionPassword, v, null); }
    public String getBindFormat() { return getString(bindFormat); }
    public void setBindFormat(String v) { setString(bindFormat, v, null); }
    public String getAuthenticationMechanism() { return getString(authenticationMechanism); }
    public void setAuthenticationMechanism(String v) { setString(authenticationMechanism, v, null); }
}
