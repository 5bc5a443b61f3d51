/*
 * Builds one EntityManagerFactory for the "GeistEvo" persistence unit during class initialization
 * and returns that same instance on each call to getEntityManagerFactory.
 */
package com.fendenex.environet.evo;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class PersistenceHelper {

    // persistence.xml must have entry for "GeistEvo" persistence-unit
    private static final EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory("GeistEvo");

    public static EntityManagerFactory getEntityManagerFactory() {
        return entityManagerFactory;
    }
}
