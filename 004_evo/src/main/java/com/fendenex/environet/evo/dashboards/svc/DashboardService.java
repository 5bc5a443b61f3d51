/*
 * Stores and copies the dashboards that belong to a device or rack record, through
 * HibernateDashboardDao. A DTO first goes through relativizeDashboard, which records its target
 * record in an identity map. createDashboardInTransaction then takes that entry out and writes a
 * new entity for the record in the caller's EntityManager. The two calls must therefore come in
 * that order, once each, on the same DTO instance. copyDashboard runs that pair for each
 * destination in a transaction of its own, and removeInstanceFields drops a DTO's pending entry as
 * it strips the DTO for a template.
 */
package com.fendenex.environet.evo.dashboards.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.dashboards.data.HibernateDashboardDao;
import com.fendenex.environet.evo.dashboards.data.entity.DashboardEntity;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.BeanMappingUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;

/**
 * Keeps the dashboards of devices and racks. A dashboard belongs to one record (its association:
 * the kind of record and its id), and a record has at most one dashboard.
 * A dashboard from a device template carries no instance fields; relativizeDashboard ties it to
 * the record it is created for, and createDashboardInTransaction stores it there.
 */
@Service
public class DashboardService
{
    /**
     * Does all reads and writes. The methods ending in InTransaction use the EntityManager they
     * are given; getDashboardForAssociation and copyDashboard get one from
     * HibernateTransactionManager.
     */
    private final HibernateDashboardDao hibernateDashboardDao;

    /**
     * The association each dashboard DTO was relativized to and that createDashboardInTransaction
     * has not stored yet. DashboardDto carries only its identity, so the association is kept here,
     * per DTO instance (compared by identity, not by equals, since template dashboards are equal to
     * one another).
     */
    private final Map<DashboardDto, Association> relativizedDashboards =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * The kinds of record a dashboard can belong to. Stored by name.
     */
    public enum DashboardAssociationType
    {
        DEVICE,
        RACK
    }

    /**
     * Returns the dashboard of the given record, or null if it has none. Runs in its own
     * transaction.
     */
    public DashboardDto getDashboardForAssociation(DashboardAssociationType associationType, String associationId)
    {
        // The DAO lookup and the conversion run in one transaction, and convertToDto turns a
        // missing row into null instead of throwing.
        return HibernateTransactionManager.executeAndReturn(em ->
                convertToDto(hibernateDashboardDao.findByAssociation(associationType, associationId, em)));
    }

    /**
     * Ties a dashboard to the record it is about to be created for. The DTO is then stored by
     * createDashboardInTransaction. A null DTO is ignored.
     */
    public void relativizeDashboard(DashboardDto dashboardDto, DashboardAssociationType associationType,
                                    String associationId)
    {
        if (dashboardDto != null)
        {
            // A second call for the same instance replaces the earlier association, so the last
            // one before createDashboardInTransaction wins. An equal but distinct DTO instance
            // gets an entry of its own.
            relativizedDashboards.put(dashboardDto, new Association(associationType, associationId));
        }
    }

    /**
     * Stores a dashboard that relativizeDashboard has tied to a record, in the caller's
     * transaction. With replaceExisting the record's current dashboard, if any, is deleted first;
     * without it a record that already has a dashboard keeps it and nothing is stored. The DTO
     * itself is left as it is (a device template's dashboard may be used for several devices).
     */
    public void createDashboardInTransaction(DashboardDto dashboardDto, boolean replaceExisting, EntityManager em)
    {
        if (dashboardDto == null)
        {
            return;
        }

        // The entry is removed rather than read, so it is used only once. Storing the same DTO
        // again needs a new relativizeDashboard call, and used entries do not stay in the map.
        Association association = relativizedDashboards.remove(dashboardDto);
        if (association == null)
        {
            // Reached when relativizeDashboard was never called for this instance, or when its
            // entry was already used or was dropped by removeInstanceFields.
            throw new IllegalStateException("The dashboard was not tied to a device or rack before it was created.");
        }

        // The lookup uses the association from the map, not anything on the DTO.
        DashboardEntity existingEntity =
                hibernateDashboardDao.findByAssociation(association.type, association.id, em);
        if (existingEntity != null)
        {
            // Without replaceExisting the stored dashboard wins: a device that already has one
            // keeps it, and the call returns without writing.
            if (!replaceExisting)
            {
                return;
            }
            // The delete comes before the create so the record never has two dashboards, and both
            // run in em's transaction.
            hibernateDashboardDao.delete(existingEntity.getId(), em);
        }

        DashboardEntity dashboardEntity = new DashboardEntity();
        // BeanMappingUtils fills the updated and created audit fields before the association is
        // set.
        BeanMappingUtils.setDefaultUpdatedFields(dashboardEntity);
        BeanMappingUtils.setDefaultCreatedFields(dashboardEntity);
        dashboardEntity.setAssociationType(association.type);
        dashboardEntity.setAssociationId(association.id);
        hibernateDashboardDao.create(dashboardEntity, em);
    }

    /**
     * Deletes a dashboard in the caller's transaction. An unknown id does nothing.
     */
    public void deleteDashboardInTransaction(String dashboardId, EntityManager em)
    {
        hibernateDashboardDao.delete(dashboardId, em);
    }

    /**
     * Gives each destination record (id to name) a copy of the source record's dashboard,
     * replacing the dashboard it had. Each destination is copied in its own transaction; a failure
     * is reported with the destination's id and name and the others go on. The source itself, if
     * listed, already has the dashboard and counts as processed.
     */
    public BatchResultDto copyDashboard(DashboardAssociationType associationType, String sourceId,
                                        Map<String, String> destinationIdToNameMap)
    {
        // The source is read in a separate transaction before any destination is touched. An
        // unknown source fails the whole call with InvalidParameterException rather than giving
        // one error per destination.
        DashboardDto sourceDashboardDto = getDashboardForAssociation(associationType, sourceId);
        if (sourceDashboardDto == null)
        {
            throw new InvalidParameterException(MessageKeys.DASHBOARD_SOURCE_NOT_FOUND, sourceId);
        }

        BatchResultDto batchResultDto = new BatchResultDto();
        // numberMatched counts every listed destination, the source included. For example, source
        // S with destinations {S, A, B} gives matched 3; if B fails, processed is 2 and there is
        // one error, for B.
        batchResultDto.setNumberMatched(destinationIdToNameMap.size());

        for (Map.Entry<String, String> destination : destinationIdToNameMap.entrySet())
        {
            String destinationId = destination.getKey();
            try
            {
                // Skipping the source keeps its own dashboard from being deleted by the replace.
                if (!sourceId.equals(destinationId))
                {
                    // Each destination has its own transaction, so a failure in one destination is
                    // caught below and the loop goes on to the others.
                    HibernateTransactionManager.execute(em -> {
                        // A fresh DTO instance per destination gives each destination a separate
                        // entry in relativizedDashboards.
                        DashboardDto dashboardCopy = new DashboardDto();
                        relativizeDashboard(dashboardCopy, associationType, destinationId);
                        createDashboardInTransaction(dashboardCopy, true, em);
                    });
                }
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            }
            catch (Exception e)
            {
                // String.valueOf writes a null key as "null" instead of failing while the error is
                // reported.
                batchResultDto.addErrorMessage(String.valueOf(destinationId), destination.getValue(), e.getMessage());
                EvoLogger.warning("Error copying dashboard: " + e.getMessage(), e);
            }
        }

        return batchResultDto;
    }

    /**
     * Strips what ties a dashboard to a stored record (id, version, audit fields, links, job
     * batch), so it can go into a device template. Changes the given DTO; a null DTO is ignored.
     */
    public void removeInstanceFields(DashboardDto dashboardDto)
    {
        if (dashboardDto != null)
        {
            // Dropping the pending entry means the stripped DTO can't be stored until
            // relativizeDashboard is called for it again.
            relativizedDashboards.remove(dashboardDto);
            dashboardDto.setId(null);
            dashboardDto.setVersion(0);
            dashboardDto.setVersionValidated(false);
            dashboardDto.setCreatedBy(null);
            dashboardDto.setCreatedDateTime(null);
            dashboardDto.setLastUpdatedBy(null);
            dashboardDto.setUpdatedDateTime(null);
            dashboardDto.setJobBatchId(null);
            dashboardDto.setLinks(null);
        }
    }

    /**
     * A device template's dashboard must not refer to a stored dashboard: it carries no id. A
     * template without a dashboard passes.
     */
    public void validateDeviceTemplateDashboard(DashboardDto dashboardDto)
    {
        // A null or blank id such as "" or "  " counts as no id, so only a non-blank id is
        // rejected.
        if (dashboardDto != null && !StringUtils.isNullOrBlank(dashboardDto.getId()))
        {
            throw new InvalidParameterException(MessageKeys.DASHBOARD_TEMPLATE_HAS_ID, dashboardDto.getId());
        }
    }

    /**
     * Copies the base fields through BeanMappingUtils.convertBaseEntityToBaseDto. A null entity
     * gives null, which is how getDashboardForAssociation reports a record without a dashboard.
     */
    private DashboardDto convertToDto(DashboardEntity dashboardEntity)
    {
        DashboardDto dashboardDto = null;
        if (dashboardEntity != null)
        {
            dashboardDto = new DashboardDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(dashboardEntity, dashboardDto);
        }
        return dashboardDto;
    }

    /**
     * The record a relativized dashboard is to be stored for.
     */
    private static final class Association
    {
        private final DashboardAssociationType type;
        private final String id;

        private Association(DashboardAssociationType type, String id)
        {
            this.type = type;
            this.id = id;
        }
    }

    /**
     * Spring supplies the DAO through this constructor.
     */
    public DashboardService(HibernateDashboardDao hibernateDashboardDao)
    {
        this.hibernateDashboardDao = hibernateDashboardDao;
    }
}
