/*
 * Runs work in resource-local JPA transactions. Each call gets a fresh EntityManager from
 * PersistenceHelper's factory, begins a transaction, invokes the callback and commits. On any
 * Throwable it rolls back, closes the manager and rethrows. executeAndReturn builds on execute,
 * carrying the callback's value out through an AtomicReference. Starting, committing and rolling
 * back lock on the class, but the callback itself runs outside that lock.
 */
package com.fendenex.environet.evo.data;

import com.fendenex.environet.evo.PersistenceHelper;
import com.fendenex.environet.evo.jaxrs.DataSourceException;

import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;

public class HibernateTransactionManager {

    public interface GenericCallback {
        void invoke(EntityManager em);
    }

    public interface GenericReturnedCallback<T> {
        T invoke(EntityManager em);
    }

    public static void execute(GenericCallback callback) {
        EntityManager em = null;
        try {
            em = startTransaction();
            callback.invoke(em);
            commitTransaction(em);
        } catch (Throwable t) {
            // em is still null if startTransaction itself threw, which rollbackTransaction
            // tolerates.
            rollbackTransaction(em);
            // This rethrow compiles without a throws clause because the try body can only throw
            // unchecked exceptions.
            throw t;
        }
    }

    public static <T> T executeAndReturn(GenericReturnedCallback<T> callback) {
        // The lambda cannot assign a local variable, so the result is passed out through this
        // holder.
        AtomicReference<T> reference = new AtomicReference<>();
        execute(em -> reference.set(callback.invoke(em)));
        return reference.get();
    }

    public static synchronized EntityManager startTransaction() {
        EntityManager entityManager = PersistenceHelper.getEntityManagerFactory().createEntityManager();
        entityManager.getTransaction().begin();
        return entityManager;
    }

    public static synchronized void commitTransaction(EntityManager entityManager) {
        if (entityManager != null && entityManager.isOpen()) {
            if (entityManager.getTransaction() != null && entityManager.getTransaction().isActive()) {
                try {
                    entityManager.getTransaction().commit();
                } finally {
                    // Closing in finally releases the manager even when commit throws. The later
                    // rollback call from execute then finds it closed and does nothing.
                    entityManager.close();
                }
            } else {
                // Commit failures thrown here are caught in execute, which rolls back and closes
                // the manager.
                throw new DataSourceException("Cannot commit null or inactive transaction.");
            }
        } else {
            throw new DataSourceException("Cannot commit transaction on null or closed Entity Manager.");
        }
    }

    public static synchronized void rollbackTransaction(EntityManager entityManager) {
        if (entityManager != null) {
            try {
                if (entityManager.isOpen()) {
                    if (entityManager.getTransaction() != null && entityManager.getTransaction().isActive()) {
                        entityManager.getTransaction().rollback();
                    }
                }
            } finally {
                // Runs even if rollback throws, so the manager is not left open.
                if (entityManager.isOpen()) {
                    entityManager.close();
                }
            }
        }
    }


}
