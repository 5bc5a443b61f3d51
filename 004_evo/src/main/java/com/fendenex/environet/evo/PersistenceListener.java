/*
 * Ties database setup and teardown to the web application lifecycle. At startup it first runs
 * Flyway against the JdbcService data source and then forces creation of the shared
 * EntityManagerFactory, so Hibernate starts against an upgraded schema. At shutdown it closes that
 * factory, then deregisters the JDBC drivers loaded by this application's class loader.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.svc.JdbcService;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.flywaydb.core.Flyway;

/**
 * This class is run at Tomcat application context startup; it upgrades the database with Flyway and sets up Hibernate.
 */
public class PersistenceListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        EvoLogger.info("Initializing " + this.getClass().getName());

        // upgradeDatabase logs any failure and does not rethrow it, so Hibernate setup still runs
        // even when migration fails.
        upgradeDatabase();

        initHibernate();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        shutdownHibernate();
    }

    private void upgradeDatabase() {
        try {
            DataSource ds = JdbcService.getDbContext();
            Flyway flyway = Flyway.configure().dataSource(ds).load();
            // Runs baseline, then repair, then migrate on every startup, all inside one try. An
            // exception from any step skips the steps after it and is only logged.
            flyway.baseline();
            flyway.repair();
            int numMigrationsApplied = flyway.migrate();
            EvoLogger.info(numMigrationsApplied + " migrations applied to the database.");
        } catch (Exception e) {
            EvoLogger.severe("Error upgrading database", e);
        }
    }

    /**
     * Calling the getter loads PersistenceHelper, whose static initializer builds the factory now
     * instead of on the first database request.
     */
    private void initHibernate() {
        // access the entity manager factory at startup.
        PersistenceHelper.getEntityManagerFactory();
    }

    private void shutdownHibernate() {
        // make sure Hibernate shuts down properly
        PersistenceHelper.getEntityManagerFactory().close();

        // make sure JDBC drivers are unloaded when the application is unloaded
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for (Enumeration<Driver> drivers = DriverManager.getDrivers(); drivers.hasMoreElements(); ) {
            Driver driver = drivers.nextElement();
            // Deregisters only drivers whose class came from the thread's context class loader;
            // drivers from the container or other applications stay registered and are just
            // logged.
            if (driver.getClass().getClassLoader() == cl) {
                try {
                    EvoLogger.info("Deregistering JDBC driver " + driver);
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException ex) {
                    EvoLogger.warning("Error deregistering JDBC driver " + driver, ex);
                }
            } else {
                EvoLogger.info("Not deregistering this JDBC driver as it does not belong to this webapp's ClassLoader: " + driver);
            }
        }
    }
}
