package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateCustomFieldDomainDao;
import com.fendenex.environet.evo.facilities.data.entity.CustomFieldDomainEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CustomFieldDomainDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Custom field domain service for CRUD operations on the custom field domain entity. The domain records define which
 * custom field names are allowed for each domain type, putting a little rigidity around otherwise arbitrary key/value
 * pairs.
 */
@Service
public class CustomFieldDomainService {

    private final HibernateCustomFieldDomainDao hibernateCustomFieldDomainDao;

    /**
     * Static, so every instance shares one lock. The name check reads existing records and the
     * insert or update writes separately, so create and update hold this lock to keep two callers
     * in this JVM from both passing the check.
     */
    private static final Object NAME_COLLISION_LOCK = new Object();

    /**
     * Creates the record in the database
     *
     * @param customFieldDomainDto the new record
     * @return the created database record
     */
    public CustomFieldDomainDto createCustomFieldDomain(CustomFieldDomainDto customFieldDomainDto) {
        String entityId;
        // synchronize on lock object and transaction methods otherwise getting name collisions despite the transaction
        // protection.
        synchronized (NAME_COLLISION_LOCK) {
            // Validation, mapping and insert share one transaction while the lock is held, so the
            // collision check sees the same state the insert writes into.
            entityId = HibernateTransactionManager.executeAndReturn(em -> {

                validateCreateUpdate(customFieldDomainDto, null, em);

                CustomFieldDomainEntity customFieldDomainEntity = convertToNewEntity(customFieldDomainDto);
                hibernateCustomFieldDomainDao.create(customFieldDomainEntity, em);
                return customFieldDomainEntity.getId();
            });
        }
        // Read back in a separate transaction after the lock is released, so the returned DTO is
        // built from the stored record. It is null if the record is gone by then.
        return getCustomFieldDomain(entityId);
    }

    /**
     * Gets the record with matching ID if found or null if not.
     *
     * @param id record to find
     * @return the matching record or null if not found
     */
    public CustomFieldDomainDto getCustomFieldDomain(String id) {
        // An unknown id gives null rather than an exception.
        return HibernateTransactionManager.executeAndReturn(em -> {
            CustomFieldDomainDto customFieldDomainDto = null;

            CustomFieldDomainEntity customFieldDomainEntity = hibernateCustomFieldDomainDao.findById(id, em);
            if (customFieldDomainEntity != null) {
                customFieldDomainDto = convertToDto(customFieldDomainEntity);
            }
            return customFieldDomainDto;
        });
    }

    /**
     * Returns all of the custom field domain records.
     *
     * @param query key/value pairs to filter by
     * @return the resulting list
     */
    public QueryResult<CustomFieldDomainDto> getCustomFieldDomains(Query query) {
        // Every record is loaded. Filtering, sorting and paging of the query are applied in memory
        // afterwards, not by the DAO.
        List<CustomFieldDomainDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<CustomFieldDomainDto> customFieldDomainDtos = new ArrayList<>();
            List<CustomFieldDomainEntity> customFieldDomainEntityList = hibernateCustomFieldDomainDao.find(em);
            if (CollectionUtils.isNotEmpty(customFieldDomainEntityList)) {
                for (CustomFieldDomainEntity customFieldDomainEntity : customFieldDomainEntityList) {
                    CustomFieldDomainDto customFieldDomainDto = convertToDto(customFieldDomainEntity);
                    customFieldDomainDtos.add(customFieldDomainDto);
                }
            }
            return customFieldDomainDtos;
        });
        return Query.executeQuery(query, dtos);
    }

    /**
     * Updates the record in the database
     *
     * @param customFieldDomainDto the updated values
     * @return the updated database record
     */
    public CustomFieldDomainDto updateCustomFieldDomain(CustomFieldDomainDto customFieldDomainDto) {
        // synchronize on lock object and transaction methods otherwise getting name collisions despite the transaction
        // protection.
        synchronized (NAME_COLLISION_LOCK) {
            // Runs under the same lock as create, so a rename and a create cannot both pass the
            // name check at once.
            HibernateTransactionManager.execute(em -> {

                CustomFieldDomainEntity customFieldDomainEntity = hibernateCustomFieldDomainDao
                        .findById(customFieldDomainDto.getId(), em);
                // An unknown id is rejected, never created.
                if (customFieldDomainEntity == null) {
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND,
                            customFieldDomainDto.getId());
                }

                // validate the new or old name
                validateCreateUpdate(customFieldDomainDto, customFieldDomainEntity, em);

                // The version check inside runs before any field changes, so a stale DTO fails
                // with the entity untouched.
                convertToExistingEntity(customFieldDomainDto, customFieldDomainEntity);
                hibernateCustomFieldDomainDao.update(customFieldDomainEntity, em);
            });
        }
        // Read back in a new transaction after the lock is released, as in create.
        return getCustomFieldDomain(customFieldDomainDto.getId());
    }

    /**
     * Deletes the record in the database if it exists, otherwise does nothing.
     *
     * @param id record to delete
     */
    public void deleteCustomFieldDomain(String id) {
        // Deleting an id with no record does nothing. The lookup guards the delete call.
        HibernateTransactionManager.execute(em -> {
            CustomFieldDomainEntity customFieldDomainEntity = hibernateCustomFieldDomainDao.findById(id, em);
            if (customFieldDomainEntity != null) {
                hibernateCustomFieldDomainDao.delete(id, em);
            }
        });
    }

    /**
     * Supporting method that gets the list of domain names for the fields of a specific domain type.
     *
     * @param customFieldDomainType domain type to get fields for
     * @return the list of defined field names for that domain type.
     */
    public List<String> getDomainNames(CustomFieldDomainType customFieldDomainType) {

        // Returns an empty list, never null, when the type has no records.
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<String> domainNames = new ArrayList<>();
            List<CustomFieldDomainEntity> customFieldDomainEntities = hibernateCustomFieldDomainDao
                    .findByType(customFieldDomainType, em);
            if (CollectionUtils.isNotEmpty(customFieldDomainEntities)) {
                customFieldDomainEntities.forEach((customFieldDomainEntity) -> {
                    domainNames.add(customFieldDomainEntity.getName());
                });
            }
            return domainNames;
        });
    }

    /**
     * Supporting method that gets a map of custom field domain entities by name
     *
     * @param customFieldDomainType domain type to get fields for
     * @return a map of domain entities by their name
     */
    Map<String, CustomFieldDomainEntity> getDomainEntityMap(CustomFieldDomainType customFieldDomainType) {
        // Keys are the stored names and match case-sensitively. If two records share a name, the
        // later one in the list wins.
        return HibernateTransactionManager.executeAndReturn(em -> {
            Map<String, CustomFieldDomainEntity> domainEntityMap = new HashMap<>();
            List<CustomFieldDomainEntity> customFieldDomainEntities = hibernateCustomFieldDomainDao
                    .findByType(customFieldDomainType, em);
            if (CollectionUtils.isNotEmpty(customFieldDomainEntities)) {
                for (CustomFieldDomainEntity entity : customFieldDomainEntities) {
                    domainEntityMap.put(entity.getName(), entity);
                }
            }
            return domainEntityMap;
        });
    }

    /**
     * Checks run in a fixed order: null DTO, blank name, missing type, then name collision. Pass
     * null as existing for a create.
     */
    private void validateCreateUpdate(CustomFieldDomainDto customFieldDomainDto, CustomFieldDomainEntity existing,
                                      EntityManager em) {
        if (customFieldDomainDto == null) {
            throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_NULL_DEFINITION);
        }
        if (StringUtils.isNullOrBlank(customFieldDomainDto.getName())) {
            throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_MISSING_NAME);
        }
        if (customFieldDomainDto.getDomainType() == null) {
            throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_MISSING_TYPE);
        }
        // also need to make sure that this name doesn't collide with an existing named field in the given domain
        // (ignoring case); if updating and the name and domain type are same as existing, don't bother checking.
        if (existing == null || !existing.getName().equals(customFieldDomainDto.getName())
                || !customFieldDomainDto.getDomainType().equals(existing.getDomainType())) {
            // Comparison ignores case, so "Owner" is rejected when "owner" already exists for the
            // same type.
            List<CustomFieldDomainEntity> customFieldDomainEntities = hibernateCustomFieldDomainDao
                    .findByType(customFieldDomainDto.getDomainType(), em);
            for (CustomFieldDomainEntity domainEntity : customFieldDomainEntities) {
                if (customFieldDomainDto.getName().equalsIgnoreCase(domainEntity.getName())) {
                    throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_NAME_ALREADY_EXISTS,
                            customFieldDomainDto.getName());
                }
            }
        }
    }

    /**
     * Shares the field mapping with update, then sets the created defaults, so a new entity gets
     * both created and updated fields.
     */
    private CustomFieldDomainEntity convertToNewEntity(CustomFieldDomainDto customFieldDomainDto) {
        CustomFieldDomainEntity customFieldDomainEntity = new CustomFieldDomainEntity();
        convertToExistingEntity(customFieldDomainDto, customFieldDomainEntity);
        BeanMappingUtils.setDefaultCreatedFields(customFieldDomainEntity);
        return customFieldDomainEntity;
    }

    /**
     * Version is validated before any field is written. On a create this runs against a fresh
     * entity.
     */
    private void convertToExistingEntity(CustomFieldDomainDto customFieldDomainDto,
                                         CustomFieldDomainEntity customFieldDomainEntity) {
        OptimisticLockingHelper.validateVersion(customFieldDomainDto, customFieldDomainEntity);
        BeanMappingUtils.setDefaultUpdatedFields(customFieldDomainEntity);
        customFieldDomainEntity.setName(customFieldDomainDto.getName());
        customFieldDomainEntity.setDomainType(customFieldDomainDto.getDomainType());
    }

    /**
     * A null entity gives a null DTO.
     */
    private CustomFieldDomainDto convertToDto(CustomFieldDomainEntity customFieldDomainEntity) {
        CustomFieldDomainDto customFieldDomainDto = null;
        if (customFieldDomainEntity != null) {
            customFieldDomainDto = new CustomFieldDomainDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(customFieldDomainEntity, customFieldDomainDto);
            customFieldDomainDto.setName(customFieldDomainEntity.getName());
            customFieldDomainDto.setDomainType(customFieldDomainEntity.getDomainType());
        }
        return customFieldDomainDto;
    }

    /**
     * Constructor
     *
     * @param hibernateCustomFieldDomainDao injected DAO
     */
    public CustomFieldDomainService(HibernateCustomFieldDomainDao hibernateCustomFieldDomainDao) {
        this.hibernateCustomFieldDomainDao = hibernateCustomFieldDomainDao;
    }
}
