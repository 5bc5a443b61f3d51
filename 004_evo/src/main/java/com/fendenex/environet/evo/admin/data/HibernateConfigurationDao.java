/*
 * Reads and saves the configuration row through an entity manager the caller passes in, so the
 * caller owns the transaction; get returns null when the row is missing, and update returns the
 * managed copy from merge.
 */
package com.fendenex.environet.evo.admin.data;

import com.fendenex.environet.evo.admin.data.entity.ConfigurationEntity;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateConfigurationDao {

    public ConfigurationEntity get(EntityManager entityManager) {
        // The configuration is the single row with id 1.
        return entityManager.find(ConfigurationEntity.class, 1L);
    }

    public ConfigurationEntity update(ConfigurationEntity configurationEntity, EntityManager entityManager) {
        return entityManager.merge(configurationEntity);
    }

}
