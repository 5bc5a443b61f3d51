package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.facilities.data.HibernateAlarmClassDao;
import com.fendenex.environet.evo.facilities.data.NiagaraAlarmClassDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Alarm classes are kept in two places: a Hibernate table and the Niagara configuration. Reads
 * come from Niagara, and the database-only base fields are then copied onto each result.
 */
@Service
public class AlarmClassService {

    private final HibernateAlarmClassDao hibernateAlarmClassDao;
    private final NiagaraAlarmClassDao niagaraAlarmClassDao;
    /**
     * PointService and DeviceService are injected as lazy proxies through the constructor, so they
     * are resolved on first use rather than when this bean is built.
     */
    @Lazy
    private final PointService pointService;
    @Lazy
    private final DeviceService deviceService;

    /**
     * Id of the built-in class. It can't be deleted or renamed, and points and trap destinations
     * of a deleted class are moved to it.
     */
    static final String DEFAULT_ALARM_ID = "defaultAlarmClass";
    private static final String DEFAULT_ALARM_NAME = "Default Alarm Class";

    /**
     * Each Niagara result is completed from the database in a single batch lookup.
     */
    public QueryResult<AlarmClassDto> getAlarmClasses(Query query) {
        QueryResult<AlarmClassDto> alarmClassQueryResult = niagaraAlarmClassDao.getAlarmClasses(query);
        setEvoOnlyFieldsOnList(alarmClassQueryResult.getResults());
        return alarmClassQueryResult;
    }

    public AlarmClassDto getAlarmClass(String alarmClassId) {
        AlarmClassDto alarmClass = niagaraAlarmClassDao.getAlarmClass(alarmClassId);
        setEvoOnlyFields(alarmClass);
        return alarmClass;
    }

    boolean alarmClassExists(String alarmClassId, EntityManager em) {
        AlarmClassEntity alarmClass = hibernateAlarmClassDao.findById(alarmClassId, em);
        return alarmClass != null;
    }

    AlarmClassDto getDefaultAlarmClassDto() {
        AlarmClassDto defaultAlarmClass = new AlarmClassDto();
        defaultAlarmClass.setId(DEFAULT_ALARM_ID);
        defaultAlarmClass.setName(DEFAULT_ALARM_NAME);
        return defaultAlarmClass;
    }

    public AlarmClassDto updateAlarmClass(AlarmClassDto alarmClassDto, String alarmClassId) {
        if (alarmClassId == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_MISSING_ID);
        }

        AlarmClassDto updatedAlarmClass;

        // Guards against duplicate alarm class names by checking for duplicate names in a transaction and then
        // holding locked from beginning of transaction to end, until the entity has been persisted to database. This
        // prevents a similar or identical call from bypassing the check during the sub-second that the transaction
        // span covers.
        synchronized(this) {
            // Inside one transaction callback, the database row is validated and updated first,
            // then the Niagara configuration. The Niagara result is what the caller gets back.
            updatedAlarmClass = HibernateTransactionManager.executeAndReturn(em -> {

                // make sure the alarm class to update actually exists
                AlarmClassEntity existingAlarmClassEntity = hibernateAlarmClassDao.findById(alarmClassId, em);
                if (existingAlarmClassEntity == null) {
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, alarmClassId);
                }

                // check business rules
                validateCreateUpdate(alarmClassDto, existingAlarmClassEntity, em);

                // Update the alarm class in evo-services and persist
                convertToExistingEntity(alarmClassDto, existingAlarmClassEntity);
                hibernateAlarmClassDao.update(existingAlarmClassEntity, em);

                // now update the alarm class in niagara configuration and return
                return niagaraAlarmClassDao.updateAlarmClass(alarmClassDto, alarmClassId);
            });
        }
        setEvoOnlyFields(updatedAlarmClass);
        return updatedAlarmClass;
    }


    public AlarmClassDto createAlarmClass(AlarmClassDto alarmClass) {
        if (alarmClass == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_NULL_DEFINITION);
        }
        AlarmClassDto createdAlarmClassDto;

        // Guards against duplicate alarm class names by checking for duplicate names in a transaction and then
        // holding locked from beginning of transaction to end, until the entity has been persisted to database. This
        // prevents a similar or identical call from bypassing the check during the sub-second that the transaction
        // span covers.
        synchronized(this) {
            createdAlarmClassDto = HibernateTransactionManager.executeAndReturn(em -> {
                // check business rules
                validateCreateUpdate(alarmClass, null, em);
                // Created fields are set here, then the same path as an update sets the updated
                // fields, the version check and the name.
                AlarmClassEntity alarmClassEntity = convertToNewEntity(alarmClass);
                AlarmClassEntity createdAlarmClassEntity = hibernateAlarmClassDao.create(alarmClassEntity, em);
                // Niagara receives a DTO built from the stored entity rather than the caller's
                // DTO, so it carries the stored base fields.
                return niagaraAlarmClassDao.createAlarmClass(convertToDto(createdAlarmClassEntity));
            });
        }

        setEvoOnlyFields(createdAlarmClassDto);
        return createdAlarmClassDto;
    }

    /**
     * deleteAlarmClass, resetting points and trap destinations that use it to the default alarm class
     * in the same transaction
     *
     * @param alarmClassId  to delete
     */
    public void deleteAlarmClass(String alarmClassId) {

        if (alarmClassId == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_MISSING_ID);
        }

        // The comparison ignores case, so the default id is refused in any casing.
        if (DEFAULT_ALARM_ID.equalsIgnoreCase(alarmClassId)) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_DELETE_DEFAULT);
        }

        // delete in both database and niagara configuration
        HibernateTransactionManager.execute(em -> {

            // Both references are built from their ids alone and are used only to tell the reset
            // calls which class to replace and with what.
            AlarmClassEntity removedClass = BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, alarmClassId);
            AlarmClassEntity defaultClass = BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, DEFAULT_ALARM_ID);

            // Points and trap destinations are moved to the default class before the row is
            // deleted, in the same transaction, so none of them is left referring to the removed
            // id.
            pointService.resetAlarmClassInTransaction(removedClass, defaultClass, em);
            deviceService.resetTrapAlarmClassInTransaction(removedClass, defaultClass, em);

            hibernateAlarmClassDao.delete(alarmClassId, em);
            niagaraAlarmClassDao.deleteAlarmClass(alarmClassId);
        });
    }

    /**
     * The matched count is the query total, while the processed count covers only successful
     * deletes. Each delete runs in its own transaction, so one failure leaves earlier deletes in
     * place. The default class, if matched, is reported as an error and is not deleted.
     */
    public BatchResultDto deleteAlarmClasses(Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();

        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        // search for alarm classes
        QueryResult<AlarmClassDto> queryResult = getAlarmClasses(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());

        // individually delete, catching any errors and adding them to the batch result
        for (AlarmClassDto alarmClass : queryResult.getResults()) {
            try {
                deleteAlarmClass(alarmClass.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            } catch (Exception e) {
                batchResultDto.addErrorMessage(alarmClass.getId(), alarmClass.getName(), e.getMessage());
            }
        }

        return batchResultDto;
    }


    /**
     * DTOs with no matching database row keep their Niagara values unchanged.
     */
    private void setEvoOnlyFieldsOnList(List<AlarmClassDto> alarmClasses) {
        HibernateTransactionManager.execute(em -> {
            // first get a quick list of ids
            List<String> ids = alarmClasses.stream()
                    .map(BaseDto::getId)
                    .collect(Collectors.toList());

            // now get all the alarm class entities matching those ids
            List<AlarmClassEntity> alarmClassEntities = hibernateAlarmClassDao.findByIdList(ids, em);

            // create a map of id to alarmClass entity, so that we can quickly find a match for a item in the
            // alarmClasses list
            Map<String, AlarmClassEntity> idToEntityMap = alarmClassEntities.stream().collect(Collectors.toMap(BaseIdentifierEntity::getId, entity -> entity));

            // now loop through the param list and just get it match from the map and use to set evo only dto fields
            alarmClasses.stream().forEach(alarmClassDto -> {
                AlarmClassEntity matchingEntity = idToEntityMap.get(alarmClassDto.getId());
                if (matchingEntity != null) {
                    BeanMappingUtils.convertBaseEntityToBaseDto(matchingEntity, alarmClassDto);
                }
            });
        });
    }

    /**
     * Single-DTO form of the list lookup above, run in its own transaction.
     */
    private void setEvoOnlyFields(AlarmClassDto alarmClassDto) {
        HibernateTransactionManager.execute(em -> {
            AlarmClassEntity alarmClassEntity = hibernateAlarmClassDao.findById(alarmClassDto.getId(), em);
            BeanMappingUtils.convertBaseEntityToBaseDto(alarmClassEntity, alarmClassDto);
        });
    }

    // update entity from dto for updates, to maintain created date and created by values
    private void convertToExistingEntity(AlarmClassDto alarmClassDto, AlarmClassEntity existingEntity) {
        // The version check runs before any updated field or the name is written to the entity.
        OptimisticLockingHelper.validateVersion(alarmClassDto, existingEntity);
        BeanMappingUtils.setDefaultUpdatedFields(existingEntity);
        existingEntity.setName(alarmClassDto.getName());
    }

    /**
     * A null entity gives an empty DTO, not null.
     */
    public AlarmClassDto convertToDto(AlarmClassEntity alarmClassEntity) {
        AlarmClassDto alarmClassDto = new AlarmClassDto();
        if (alarmClassEntity != null) {
            BeanMappingUtils.convertBaseEntityToBaseDto(alarmClassEntity, alarmClassDto);
            alarmClassDto.setName(alarmClassEntity.getName());
        }
        return alarmClassDto;
    }

    private AlarmClassEntity convertToNewEntity(AlarmClassDto alarmClassDto) {
        AlarmClassEntity alarmClassEntity = new AlarmClassEntity();
        BeanMappingUtils.setDefaultCreatedFields(alarmClassEntity);
        convertToExistingEntity(alarmClassDto, alarmClassEntity);
        return alarmClassEntity;
    }

    /**
     * The default-name and duplicate-name rules apply only on create, or when an update changes
     * the name other than by case. An update that changes only the case of the name skips the
     * duplicate check.
     */
    private void validateCreateUpdate(AlarmClassDto template, AlarmClassEntity existingEntity, EntityManager em) {

        // only check if name is to be changed
        if (existingEntity == null || !template.getName().equalsIgnoreCase(existingEntity.getName())) {
            // don't allow a default alarm class to be renamed
            String alarmClassId = existingEntity != null ? existingEntity.getId() : template.getId();
            if (DEFAULT_ALARM_ID.equalsIgnoreCase(alarmClassId)) {
                throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_RENAME_DEFAULT);
            } else {
                // for any updates that change the name, check for duplicate names
                if (hibernateAlarmClassDao.isDuplicateName(template.getName(), template.getId(), em)) {
                    throw new InvalidParameterException(MessageKeys.ALARM_CLASS_ALREADY_EXISTS, template.getName());
                }
            }
        }

        // make sure a name is provided for the email recipient
        if (template.getRecipient() != null) {
            if (StringUtils.isNullOrBlank(template.getRecipient().getName())) {
                throw new InvalidParameterException(MessageKeys.EMAIL_MISSING_RECIPIENT_NAME);
            }
        }
    }

    public AlarmClassService(final HibernateAlarmClassDao hibernateAlarmClassDao,
                             final NiagaraAlarmClassDao niagaraAlarmClassDao,
                             @Lazy final PointService pointService,
                             @Lazy final DeviceService deviceService) {
        this.hibernateAlarmClassDao = hibernateAlarmClassDao;
        this.niagaraAlarmClassDao = niagaraAlarmClassDao;
        this.pointService = pointService;
        this.deviceService = deviceService;
    }

}
