/*
 * Connects to the Hazelcast cluster as a client through one shared instance and passes the
 * connection to ImdgService. startup builds the client configuration from the cluster name, host
 * and port that ImdgManager supplies. It then creates the client and attaches a restart listener
 * before initializing the shared service.
 */
package com.fendenex.environet.evo.imdg;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientConnectionStrategyConfig;

public class ImdgClientManager extends ImdgManager {

    private static ImdgClientManager instance = new ImdgClientManager();

    private ImdgClientManager() {
    }

    public static synchronized ImdgClientManager getInstance() {
        return instance;
    }

    @Override
    public synchronized void startup() {
        // The null check turns repeated calls into no-ops until shutdown clears the field, and
        // synchronized stops two threads from creating two clients.
        if (hazelcastInstance == null) {
            ClientConfig clientConfig = new ClientConfig();
            clientConfig.setClusterName(getImdgGroupName());

            // configure connection failover strategy
            clientConfig.getConnectionStrategyConfig()
                    .setAsyncStart(true)
                    .setReconnectMode(ClientConnectionStrategyConfig.ReconnectMode.ASYNC);

            // configure the IP address of the server(s)
            clientConfig.getNetworkConfig().addAddress(getServerHost() + ":" + getServerPort());

            // disable metrics collection
            clientConfig.getMetricsConfig().setEnabled(false);

            // create the client
            hazelcastInstance = HazelcastClient.newHazelcastClient(clientConfig);

            // add lifecycle listeners
            restartListener = new ImdgRestartListener(this);
            // A SHUTDOWN event that shutdown() did not ask for makes this listener call shutdown
            // and then startup, which builds a new client.
            hazelcastInstance.getLifecycleService().addLifecycleListener(restartListener);

            // initialize the ImdgService with the instance
            ImdgService.getInstance().initialize(hazelcastInstance);
        }
    }

}
