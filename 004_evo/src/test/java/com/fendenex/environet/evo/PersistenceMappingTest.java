/*
 * Checks that the Flyway migrations and the JPA entity mappings agree, against a live MariaDB
 * server. The test recreates an empty database, migrates it through a c3p0 pool, and hands the
 * same pool to the EnvironetDatabase persistence unit. The persistence unit then has to start and
 * run a lookup and a named query on the new schema. The test needs a reachable server and an
 * account that may drop and create databases.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.evo.data.entity.SchemaVersionEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.Test;

/**
 * Migrates an empty MariaDB database the way PersistenceListener does, then starts the persistence
 * unit, which validates every entity's mapping against the migrated schema.
 */
class PersistenceMappingTest {

    /**
     * Can be overridden with the test.db.host system property. The default is a local server on
     * the standard port.
     */
    static final String DB_HOST = System.getProperty("test.db.host", "127.0.0.1:3306");

    @Test
    void migratedSchemaMatchesTheEntities() throws Exception {
        ComboPooledDataSource ds = new ComboPooledDataSource();
        ds.setJdbcUrl("jdbc:mariadb://" + DB_HOST + "/");
        ds.setUser("environet");
        ds.setPassword("environet");
        // The URL names no database yet, so the connection can drop and recreate the test
        // database. Each run therefore starts from an empty schema.
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS environet_mapping");
            s.execute("CREATE DATABASE environet_mapping");
        }
        ds.setJdbcUrl("jdbc:mariadb://" + DB_HOST + "/environet_mapping");
        // hardReset discards the pooled connections opened against the server URL, so new
        // connections use the new database.
        ds.hardReset();

        Flyway flyway = Flyway.configure().dataSource(ds).load();
        // Baseline, repair and migrate are run in this order. migrate returns the number of
        // migrations applied, so a count above zero shows the scripts really ran.
        flyway.baseline();
        flyway.repair();
        assertTrue(flyway.migrate() > 0);

        // The pool is passed as the non-JTA data source, so the unit uses this test database
        // instead of its configured one.
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("EnvironetDatabase",
                Map.of("javax.persistence.nonJtaDataSource", ds));
        EntityManager em = emf.createEntityManager();
        try {
            // The migrated schema must already hold version row 1 with version "0", and the
            // collections query must run on an empty table.
            assertEquals("0", em.find(SchemaVersionEntity.class, 1L).getVersion());
            assertEquals(0, em.createNamedQuery("loadAllCollections", CollectionEntity.class).getResultList().size());
        } finally {
            // Closed in reverse order of creation, the pool last, because the factory's
            // connections come from it.
            em.close();
            emf.close();
            ds.close();
        }
    }
}
