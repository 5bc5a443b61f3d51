// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf;

import javax.baja.agent.AgentInfo;
import javax.baja.sys.Context;

/** A view of the driver framework; compile-only shell. */
public class DdfAgentInfo implements AgentInfo {
    private final String displayName;

    public DdfAgentInfo(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName(Context cx) {
        return displayName;
    }
}
