/*
 * Keeps the web application's settings row, read through HibernateConfigurationDao inside
 * HibernateTransactionManager transactions, and caches the entity in a field. Every instance
 * method is synchronized, so reading, replacing and clearing the cache happen under one lock.
 * getConfiguration loads the row lazily, on the first call or after invalidateCache.
 * updateConfiguration copies the DTO onto the row it reads fresh, stores it, and caches what the
 * DAO returns. Each call builds a new DTO through convertToDto, and that DTO includes the stored
 * admin password, so callers that send it out must pass it to hideConfigurationPasswords.
 */
package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.admin.data.HibernateConfigurationDao;
import com.fendenex.environet.evo.admin.data.entity.ConfigurationEntity;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;

import org.springframework.stereotype.Service;

import static com.fendenex.common.util.StringUtils.isNullOrBlank;

/**
 * The web application's settings, kept in the database and cached until they change or the cache
 * is invalidated (after a restore replaced the database).
 */
@Service
public class ConfigurationService {

    private final HibernateConfigurationDao hibernateConfigurationDao;

    /**
     * A null value means the settings are not loaded yet or were invalidated. Only the
     * synchronized methods touch this field.
     */
    private ConfigurationEntity cachedConfiguration;

    public ConfigurationService(HibernateConfigurationDao hibernateConfigurationDao) {
        this.hibernateConfigurationDao = hibernateConfigurationDao;
    }

    /**
     * @return a new DTO on every call, so callers may change it, e.g. hide its passwords
     */
    public synchronized ConfigurationDto getConfiguration() {
        if (cachedConfiguration == null) {
            // The database is read only while the cache is empty, so later calls do no database
            // work until an update or invalidation.
            cachedConfiguration = HibernateTransactionManager.executeAndReturn(hibernateConfigurationDao::get);
        }
        return convertToDto(cachedConfiguration);
    }

    /**
     * A blank admin password leaves the stored one as it is, since clients only ever see it hidden.
     */
    public synchronized ConfigurationDto updateConfiguration(ConfigurationDto configurationDto) {
        // The entity is read again inside the transaction rather than taken from the cache. The
        // cache is replaced only if the transaction returns normally; if it throws, the assignment
        // never runs and the old cache stays.
        cachedConfiguration = HibernateTransactionManager.executeAndReturn(em -> {
            ConfigurationEntity entity = hibernateConfigurationDao.get(em);
            entity.setSystemName(configurationDto.getSystemName());
            entity.setSchedulerEnabled(configurationDto.isSchedulerEnabled());
            entity.setSchedulerThreadCount(configurationDto.getSchedulerThreadCount());
            entity.setSchedulerShutdownTimeout(configurationDto.getSchedulerShutdownTimeout());
            entity.setNiagaraServersRetrieve(configurationDto.getNiagaraServersRetrieve());
            entity.setNiagaraServersUpdate(configurationDto.getNiagaraServersUpdate());
            entity.setNiagaraAdminUserName(configurationDto.getNiagaraAdminUserName());
            // A null, empty or all-blank password keeps the stored one, and any other value
            // replaces it.
            if (!isNullOrBlank(configurationDto.getNiagaraAdminPassword())) {
                entity.setNiagaraAdminPassword(configurationDto.getNiagaraAdminPassword());
            }
            entity.setJobManagerEnabled(configurationDto.isJobManagerEnabled());
            entity.setJobManagerThreadCount(configurationDto.getJobManagerThreadCount());
            entity.setJobManagerShutdownTimeout(configurationDto.getJobManagerShutdownTimeout());
            return hibernateConfigurationDao.update(entity, em);
        });
        return convertToDto(cachedConfiguration);
    }

    /**
     * Clearing the cache makes the next getConfiguration reload the row. Without this, the entity
     * cached before a restore would still be served.
     */
    public synchronized void invalidateCache() {
        cachedConfiguration = null;
    }

    /**
     * Clears the password on the given DTO in place and ignores a null DTO. adminPasswordSet is
     * left alone, so clients can still tell whether a password is stored.
     */
    public static void hideConfigurationPasswords(ConfigurationDto configurationDto) {
        if (configurationDto != null) {
            configurationDto.setNiagaraAdminPassword(null);
        }
    }

    private static ConfigurationDto convertToDto(ConfigurationEntity entity) {
        ConfigurationDto dto = new ConfigurationDto();
        dto.setSystemName(entity.getSystemName());
        // Derived from the stored password, so this flag survives hideConfigurationPasswords.
        dto.setAdminPasswordSet(!isNullOrBlank(entity.getNiagaraAdminPassword()));
        dto.setSchedulerEnabled(entity.isSchedulerEnabled());
        dto.setSchedulerThreadCount(entity.getSchedulerThreadCount());
        dto.setSchedulerShutdownTimeout(entity.getSchedulerShutdownTimeout());
        dto.setNiagaraServersRetrieve(entity.getNiagaraServersRetrieve());
        dto.setNiagaraServersUpdate(entity.getNiagaraServersUpdate());
        dto.setNiagaraAdminUserName(entity.getNiagaraAdminUserName());
        // The real stored password is copied here, so it must be hidden before the DTO reaches a
        // client.
        dto.setNiagaraAdminPassword(entity.getNiagaraAdminPassword());
        dto.setJobManagerEnabled(entity.isJobManagerEnabled());
        dto.setJobManagerThreadCount(entity.getJobManagerThreadCount());
        dto.setJobManagerShutdownTimeout(entity.getJobManagerShutdownTimeout());
        return dto;
    }
}
