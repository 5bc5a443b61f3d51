// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.fox.sys;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** One client connection and who logged in on it. */
public class BFoxServerConnection extends BComponent {
    public static final Property lastLoginUsername = newProperty(0, "", null);
    public static final Property lastLoginTime = newProperty(0, BAbsTime.NULL, null);
    public static final Property lastLoginApp = newProperty(0, "", null);
    public static final Property lastLoginAddress = newProperty(0, "", null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BFoxServerConnection.class);

    public String getLastLoginUsername() {
        return getString(lastLoginUsername);
    }

    public BAbsTime getLastLoginTime() {
        return (BAbsTime) get(lastLoginTime);
    }

    public String getLastLoginApp() {
        return getString(lastLoginApp);
    }

    public String getLastLoginAddress() {
        return getString(lastLoginAddress);
    }
}
