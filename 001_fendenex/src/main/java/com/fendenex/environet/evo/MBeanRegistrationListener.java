/*
 * Registers one EvoConfiguration MBean on the JVM's platform MBean server under a fixed object
 * name when the web context starts, and unregisters it when the context is destroyed. The name is
 * kept only after registration succeeds, so shutdown skips unregistering if startup failed.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.admin.jmx.EvoConfiguration;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class MBeanRegistrationListener implements ServletContextListener {

    private ObjectName registeredName;

    public void contextInitialized(ServletContextEvent servletContextEvent) {
        EvoLogger.info("Initializing " + this.getClass().getName());
        MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName name = new ObjectName("GeistEvo:type=EvoConfiguration");
            EvoConfiguration mbean = new EvoConfiguration();
            platformMBeanServer.registerMBean(mbean, name);
            registeredName = name;
        } catch (Exception e) {
            EvoLogger.warning("Failed to register MBean 'GeistEvo:type=EvoConfiguration'", e);
        }
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        if (registeredName == null) {
            return;
        }
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(registeredName);
        } catch (Exception e) {
            EvoLogger.warning("Failed to unregister MBean 'GeistEvo:type=EvoConfiguration'", e);
        } finally {
            // Cleared even when unregistering fails, so a second call returns early.
            registeredName = null;
        }
    }
}
