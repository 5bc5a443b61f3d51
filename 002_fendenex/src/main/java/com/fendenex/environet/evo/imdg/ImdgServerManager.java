package com.fendenex.environet.evo.imdg;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;

public class ImdgServerManager extends ImdgManager {

    private static ImdgServerManager instance = new ImdgServerManager();

    private ImdgServerManager() {
    }

    public static synchronized ImdgServerManager getInstance() {
        return instance;
    }
    @Override
    public synchronized void startup() {
        if (hazelcastInstance == null) {
            Config config = new Config();
            config.setClusterName(getImdgGroupName());

            // disable multicast discovery
            config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);

            // set the port that Hazelcast listens on
            config.getNetworkConfig().setPort(getServerPort());
            // With auto-increment off, a busy port fails startup instead of binding another port
            // that clients would not find.
            config.getNetworkConfig().setPortAutoIncrement(false);

            // disable metrics collection
            config.getMetricsConfig().setEnabled(false);

            // give the instance a fixed name
            config.setInstanceName(getImdgServerInstanceName());

            // disable sending of usage data to Hazelcast
            config.setProperty("hazelcast.phone.home.enabled", "false");

            // Returns the existing member if one with the same instance name already runs in this
            // JVM.
            hazelcastInstance = Hazelcast.getOrCreateHazelcastInstance(config);

            // initialize the ImdgService with the instance
            ImdgService.getInstance().initialize(hazelcastInstance);
        }
    }

}
