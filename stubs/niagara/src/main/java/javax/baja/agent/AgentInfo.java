// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.agent;

import javax.baja.sys.Context;

/** A view or tool offered for an object. */
public interface AgentInfo {
    String getDisplayName(Context cx);
}
