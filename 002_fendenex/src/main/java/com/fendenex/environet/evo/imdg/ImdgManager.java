package com.fendenex.environet.evo.imdg;

import com.hazelcast.core.HazelcastInstance;

public abstract class ImdgManager {

    private static final String IMDG_GROUP_NAME = "environet";
    private static final String IMDG_SERVER_INSTANCE_NAME = "environet";

    private static final String IMDG_SERVER_HOST_DEFAULT = "127.0.0.1";
    private static final int IMDG_SERVER_PORT_DEFAULT = 5701;

    private static final String IMDG_SERVER_HOST_PROPERTY = "imdg.server.host";
    private static final String IMDG_SERVER_PORT_PROPERTY = "imdg.server.port";

    HazelcastInstance hazelcastInstance;
    ImdgRestartListener restartListener;

    public abstract void startup();

    public void shutdown() {
        if (hazelcastInstance != null) {
            if (restartListener != null) {
                // Setting the flag first makes the listener ignore the SHUTDOWN event that the
                // next line triggers, so the instance is not restarted.
                restartListener.setAllowShutdown(true);
            }
            hazelcastInstance.getLifecycleService().shutdown();
            // Clearing the field lets the next startup create a fresh instance.
            hazelcastInstance = null;
        }
    }

    String getImdgGroupName() {
        return IMDG_GROUP_NAME;
    }

    String getImdgServerInstanceName() {
        return IMDG_SERVER_INSTANCE_NAME;
    }

    String getServerHost() {
        String serverHost = System.getProperty(IMDG_SERVER_HOST_PROPERTY);
        return serverHost != null ? serverHost : IMDG_SERVER_HOST_DEFAULT;
    }

    int getServerPort() {
        String serverPort = System.getProperty(IMDG_SERVER_PORT_PROPERTY);
        // A non-numeric property value throws NumberFormatException here.
        return serverPort != null ? Integer.valueOf(serverPort) : IMDG_SERVER_PORT_DEFAULT;
    }

}
