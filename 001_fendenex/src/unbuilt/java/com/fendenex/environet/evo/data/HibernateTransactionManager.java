package com.fendenex.environet.evo.data;

import com.fendenex.environet.evo.PersistenceHelper;
import com.fendenex.environet.evo.jaxrs.DataSourceException;

import javax.persistence.EntityManager;

/**
 * Provides the services necessary to manage transactions across multiple DAO invocations.
 */
public class HibernateTransactionManager {

  /**
   * Creates a new Entity Manager and begins a transaction on it.
   * @return a new Entity Manager with a transaction active on it.
   */
  synchronized public static EntityManager startTransaction() {
      // Each call opens a new Entity Manager. The caller owns it and must hand it to
      // commitTransaction or rollbackTransaction, which close it.
      EntityManager em = PersistenceHelper.getEntityManagerFactory().createEntityManager();
      em.getTransaction().begin();
      return em;
  }

  /**
   * Commits a transaction on the given Entity Manager.
   * @param em the Entity Manager with a transaction to be committed.
   */
  synchronized public static void commitTransaction(EntityManager em) {
      // These checks run before the try, so the Entity Manager is not closed when they throw.
      if (em == null || !em.isOpen()) {
          throw new DataSourceException("Cannot commit transaction on null or closed Entity Manager.");
      }if (em.getTransaction() == null || !em.getTransaction().isActive()) {
          throw new DataSourceException("Cannot commit null or inactive transaction.");
      }

      try {
          em.getTransaction().commit();
      } finally {
          // Closes even when the commit throws, so the Entity Manager can never be reused after a
          // commit attempt.
          em.close();
          em = null;
      }
  }

  /**
   * Rolls back a transaction on the given Entity Manager.
   * @param em the Entity Manager with a transaction to be rolled back.
   */
  synchronized public static void rollbackTransaction(EntityManager em) {
      if (em != null) {
          try {
              // Rolls back only an active transaction. A closed Entity Manager or a finished
              // transaction is left as is.
              if (em.isOpen() && em.getTransaction() != null && em.getTransaction().isActive()) {
                  em.getTransaction().rollback();
              }
          } finally {
              // Runs even when the rollback throws.
              if (em.isOpen()) {
                  em.close();
              }
              em = null;
          }
      }
  }
}
