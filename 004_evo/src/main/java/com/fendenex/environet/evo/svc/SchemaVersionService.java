/*
 * Keeps the stored schema version: each call opens its own transaction through
 * HibernateTransactionManager and passes that entity manager to the DAO.
 */
package com.fendenex.environet.evo.svc;

import com.fendenex.environet.evo.data.HibernateSchemaVersionDao;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.data.entity.SchemaVersionEntity;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class SchemaVersionService {

    private final HibernateSchemaVersionDao hibernateSchemaVersionDao;

    /**
     * Expects the version row to exist, because the fetched entity is used without a null check.
     */
    public synchronized String getSchemaVersion() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            SchemaVersionEntity schemaVersionEntity = hibernateSchemaVersionDao.get(em);
            return schemaVersionEntity.getVersion();
        });
    }

    /**
     * Reads and writes inside one transaction, so the entity loaded by get is the same one handed
     * to update.
     */
    public void updateSchemaVersion(String newVersion) {
        HibernateTransactionManager.execute(em -> {
            SchemaVersionEntity schemaVersionEntity = hibernateSchemaVersionDao.get(em);
            schemaVersionEntity.setVersion(newVersion);
            hibernateSchemaVersionDao.update(schemaVersionEntity, em);
        });
    }
}
