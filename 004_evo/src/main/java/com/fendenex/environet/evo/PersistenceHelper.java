/*
 * Creates the JPA EntityManagerFactory for the EnvironetDatabase persistence unit once, when the
 * class is first loaded, and hands that same instance to every caller.
 */
package com.fendenex.environet.evo;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class PersistenceHelper {

  private static final EntityManagerFactory entityManagerFactory;

  static {
    entityManagerFactory = Persistence.createEntityManagerFactory("EnvironetDatabase");
  }

  public static EntityManagerFactory getEntityManagerFactory() {
    return entityManagerFactory;
  }
}
