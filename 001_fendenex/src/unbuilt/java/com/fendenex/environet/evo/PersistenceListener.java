/*
 * Prepares the database when the web context starts and releases database resources when it stops.
 * Startup runs one transaction that creates the admin record if it is absent and adds a row for
 * each name in SequenceTableConfig.SEQUENCE_NAMES that the sequence table lacks. Any failure rolls
 * back all of this and is only logged. Shutdown closes the shared EntityManagerFactory and
 * deregisters JDBC drivers loaded by this webapp's class loader.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.admin.data.HibernateAdminDao;
import com.fendenex.environet.evo.admin.data.dto.AdminDto;
import com.fendenex.environet.evo.data.HibernateSequenceTableDao;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.data.dto.SequenceTableDto;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class PersistenceListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent servletContextEvent) {
        EvoLogger.info("Initializing " + this.getClass().getName());

        // Initialize this singleton early in the evo startup process
        PersistenceHelper.getEntityManagerFactory();
        // Declared outside the try so the catch can pass it to rollbackTransaction; it is still
        // null if startTransaction itself failed.
        EntityManager entityManager = null;

        // check for and create admin record in database if necessary
        try {
            HibernateAdminDao adminDao = new HibernateAdminDao();
            HibernateSequenceTableDao sequenceDao = new HibernateSequenceTableDao();

            entityManager = HibernateTransactionManager.startTransaction();
            AdminDto adminDto = adminDao.get(entityManager);
            if (adminDto == null) {
                // Created only when missing, so restarts keep the existing record and its
                // settings.
                adminDao.create(entityManager);
            }

            // Synchronize the sequence table entries with the SequenceTableConfig
            List<SequenceTableDto> dbSequenceList = sequenceDao.find(entityManager);
            List<String> sequenceNames = new ArrayList<>();
            // A null result is treated as an empty table, so every configured name is then
            // inserted.
            if (dbSequenceList != null) {
                for (SequenceTableDto dto : dbSequenceList) {
                    sequenceNames.add(dto.getSeqName());
                }
            }
            List<String> configSequenceNames = SequenceTableConfig.SEQUENCE_NAMES;
            if (configSequenceNames != null) {
                Set<String> namesAlreadyProcessed = new HashSet<>();    // Used for duplicate checking

                for (String seqName : configSequenceNames) {
                    // Verify that the static sequence table names do not have any duplicates.
                    if (namesAlreadyProcessed.contains(seqName)) {
                        // Thrown inside the transaction, so the catch below rolls back any admin
                        // record or sequence rows added so far.
                        throw new RuntimeException(String.format("Found a duplicate table generator sequence name (%s) in the sequence names list.", seqName));
                    }
                    namesAlreadyProcessed.add(seqName);

                    // For example, with only DEVICE_SEQ and JOB_SEQ in the table, the other 27
                    // names get new rows starting at count 1, and the existing rows keep their
                    // counts.
                    if (!sequenceNames.contains(seqName)) {
                        EvoLogger.info(String.format("Adding sequence (%s) to the sequence generator table.", seqName));
                        SequenceTableDto dto = new SequenceTableDto();
                        dto.setSeqName(seqName);
                        dto.setSeqCount(1L);
                        sequenceDao.create(dto, entityManager);
                    }
                }
            }

            HibernateTransactionManager.commitTransaction(entityManager);
        } catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(entityManager);
            EvoLogger.severe("Error creating Admin record in database", t);
            // Catching the exception allows evo to start normally.
        }
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        // Closes the one factory PersistenceHelper holds; its static field is never reassigned, so
        // the factory is not replaced.
        PersistenceHelper.getEntityManagerFactory().close();

        // Only drivers whose class was loaded by this thread's context class loader are
        // deregistered. Drivers from any other loader, including parent loaders, stay registered
        // and are only logged.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            if (driver.getClass().getClassLoader() == contextClassLoader) {
                // this driver was registered by the webapp's ClassLoader, so deregister it
                try {
                    EvoLogger.info("Deregistering JDBC driver " + driver);
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException ex) {
                    EvoLogger.warning("Error deregistering JDBC driver " + driver, ex);
                }
            } else {
                // driver was not registered by the webapp's ClassLoader and may be in use elsewhere
                EvoLogger.info("Not deregistering this JDBC driver as it does not belong to this webapp's ClassLoader: " + driver);
            }
        }
    }
}
