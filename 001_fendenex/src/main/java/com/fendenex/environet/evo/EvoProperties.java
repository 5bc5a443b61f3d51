/*
 * Holds three job manager settings as strings in one eagerly built instance, filled from the admin
 * record in the database when the class initializes. Reads come from the in-memory map. Each
 * setProperty changes the map and then rewrites all three values into the admin record in its own
 * transaction. When no admin record exists, fixed defaults fill the map instead.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.admin.data.HibernateAdminDao;
import com.fendenex.environet.evo.admin.data.dto.AdminDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;

import java.util.HashMap;

import javax.persistence.EntityManager;

public class EvoProperties {

    public static enum Key {
        JOB_MANAGER_ENABLED, JOB_MANAGER_THREADCOUNT, JOB_MANAGER_SHUTDOWN_TIMEOUT
    }

    /**
     * Built during class initialization, so a failure rethrown from loadProperties aborts
     * initialization of the class itself.
     */
    private static final EvoProperties instance = new EvoProperties();
    private HashMap<Key, String> props = new HashMap<>();

    private EvoProperties() {
        loadProperties();
    }

    private void loadProperties() {
        EntityManager entityManager = null;
        AdminDto dto = null;
        try {
            HibernateAdminDao adminDao = new HibernateAdminDao();
            entityManager = HibernateTransactionManager.startTransaction();
            dto = adminDao.get(entityManager);
            HibernateTransactionManager.commitTransaction(entityManager);
        } catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(entityManager);
            throw t;
        }
        if (dto != null) {
            props.put(Key.JOB_MANAGER_ENABLED, String.valueOf(dto.isJobManagerEnabled()));
            props.put(Key.JOB_MANAGER_THREADCOUNT, String.valueOf(dto.getJobManagerThreadCount()));
            props.put(Key.JOB_MANAGER_SHUTDOWN_TIMEOUT, String.valueOf(dto.getJobManagerShutdownTimeout()));
        }
        else {
            // No admin record means the job manager is on, with 20 threads and a shutdown timeout
            // of 10.
            props.put(Key.JOB_MANAGER_ENABLED, "true");
            props.put(Key.JOB_MANAGER_THREADCOUNT, "20");
            props.put(Key.JOB_MANAGER_SHUTDOWN_TIMEOUT, "10");
        }
    }

    private void storeProperties() {
        EntityManager entityManager = null;
        try {
            HibernateAdminDao adminDao = new HibernateAdminDao();
            entityManager = HibernateTransactionManager.startTransaction();
            AdminDto dto = adminDao.get(entityManager);
            if (dto == null) {
                dto = new AdminDto();
            }
            // Every key is read back and parsed, so the thread count and timeout must hold int
            // strings. Otherwise Integer.parseInt throws NumberFormatException, which rolls back
            // and is rethrown.
            dto.setJobManagerEnabled(Boolean.parseBoolean(props.get(Key.JOB_MANAGER_ENABLED)));
            dto.setJobManagerThreadCount(Integer.parseInt(props.get(Key.JOB_MANAGER_THREADCOUNT)));
            dto.setJobManagerShutdownTimeout(Integer.parseInt(props.get(Key.JOB_MANAGER_SHUTDOWN_TIMEOUT)));
            adminDao.update(dto, entityManager);
            HibernateTransactionManager.commitTransaction(entityManager);
        } catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(entityManager);
            throw t;
        }
    }

    public static EvoProperties getInstance() {
        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public String getProperty(Key key) {
        return props.get(key);
    }

    public void setProperty(Key key, String value) {
        props.put(key, value);
        storeProperties();  // write back to the db right away
    }
}
