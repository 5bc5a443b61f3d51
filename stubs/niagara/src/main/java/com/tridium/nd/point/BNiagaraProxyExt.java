// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.nd.point;

import javax.baja.driver.point.BProxyExt;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Proxy extension for a point of another station. Its point id names the point it reads; the
 * stand-in has no other stations, so that is the slot path of a point of this station, whose
 * value the Niagara network hands to the extension as a reading.
 */
public class BNiagaraProxyExt extends BProxyExt {
    public static final Property pointId = newProperty(0, "", null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BNiagaraProxyExt.class);

    public String getPointId() {
        return getString(pointId);
    }

    public void setPointId(String v) {
        setString(pointId, v, null);
    }
}
