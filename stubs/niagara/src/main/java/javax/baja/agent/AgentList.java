// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Ordered agents of an object; the first one is the default. */
public final class AgentList {
    private final List<AgentInfo> agents = new ArrayList<>();

    public AgentList(AgentInfo... agents) {
        Collections.addAll(this.agents, agents);
    }

    public int size() {
        return agents.size();
    }

    public AgentInfo get(int index) {
        return agents.get(index);
    }

    public AgentInfo getDefault() {
        return agents.isEmpty() ? null : agents.get(0);
    }

    public void swap(int i, int j) {
        Collections.swap(agents, i, j);
    }
}
