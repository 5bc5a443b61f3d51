/*
 * Reads and merges the schema-version row, which is always looked up by primary key 1, using the
 * caller's EntityManager and transaction.
 */
package com.fendenex.environet.evo.data;

import com.fendenex.environet.evo.data.entity.SchemaVersionEntity;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateSchemaVersionDao {

    public SchemaVersionEntity get(EntityManager entityManager) {
        return entityManager.find(SchemaVersionEntity.class, 1L);
    }

    public void update(SchemaVersionEntity schemaVersionEntity, EntityManager entityManager) {
        entityManager.merge(schemaVersionEntity);
    }

}
