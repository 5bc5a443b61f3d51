/*
 * Restarts its manager when the watched Hazelcast instance reaches SHUTDOWN, unless shutdown was
 * allowed first.
 */
package com.fendenex.environet.evo.imdg;

import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;

import lombok.Data;

@Data
public class ImdgRestartListener implements LifecycleListener {

    /**
     * Volatile, so the thread delivering events sees a value that the manager's shutdown sets.
     */
    private volatile boolean allowShutdown = false;
    private ImdgManager manager;

    ImdgRestartListener(ImdgManager imdgManager) {
        this.manager = imdgManager;
    }

    @Override
    public void stateChanged(LifecycleEvent event) {
        if (!allowShutdown && event.getState().equals(LifecycleEvent.LifecycleState.SHUTDOWN)) {
            manager.shutdown();
            manager.startup();
        }
    }

}
