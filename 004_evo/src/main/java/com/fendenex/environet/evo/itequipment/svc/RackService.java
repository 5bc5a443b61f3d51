/*
 * Manages racks through Hibernate transactions and keeps each rack's point collection and station
 * component in step with it. Creating a rack builds a default collection DTO, converts it with the
 * rack into entities, inserts them, then adds the capacity percentage point once point ids exist
 * and saves the collection again. Updating rewrites the entity, its space-point formulas and KPIs,
 * and patches the circuits' components when the rack's path changes. Create, update, import and
 * export synchronize on the instance, while reads, deletes and dashboard copies do not. CSV import
 * resolves site names to ids and then calls create or update per row.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateCircuitDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.facilities.svc.CollectionToken;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.facilities.svc.LocationService;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentBuilder;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.RackCircuitAssociationService;
import com.fendenex.environet.evo.itequipment.data.HibernateRackDao;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.TemplateChangesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.fendenex.common.util.StringUtils.isNullOrBlank;
import static com.fendenex.environet.evo.query.Query.executeQuery;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

/**
 * Racks at sites. A rack's name is unique within its site, and its path is "Site/Rack". Each rack
 * owns a collection of points, created with it: its space points (the front and rear rack units,
 * tagged RACK_SPACE), its kW capacity and the percentage of it in use (tagged RACK_CAPACITY), and
 * the circuit totals that RackCircuitAssociationService keeps (tagged RACK_CIRCUIT_TOTAL). The
 * collection is mirrored by a station component.
 */
@Service
public class RackService
{
    /**
     * Finds the circuits in a rack, so their station components can be patched after a rename or
     * move.
     */
    private final HibernateCircuitDao hibernateCircuitDao;
    /**
     * All rack reads and writes go through this DAO, each call given the EntityManager of the
     * current transaction.
     */
    private final HibernateRackDao hibernateRackDao;
    /**
     * Receives the create, update, delete and patch calls that mirror racks and their circuits as
     * station components.
     */
    private final NiagaraComponentService niagaraComponentService;
    private final RackCsvParser rackCsvParser;
    /**
     * Copies a CSV row's values onto the stored rack during an import with updateExisting set.
     */
    private final TemplateChangesService templateChangesSvc;
    /**
     * These services are injected lazily and resolved on first use, since several of them use
     * this service.
     */
    @Lazy
    private final CircuitService circuitService;
    @Lazy
    private final CollectionService collectionService;
    @Lazy
    private final DashboardService dashboardService;
    @Lazy
    private final LocationService locationService;
    @Lazy
    private final PointService pointService;
    @Lazy
    private final RackCircuitAssociationService rackCircuitAssociationService;

    /**
     * Tag names of the RACK_SPACE points.
     */
    private enum RackSpace
    {
        /**
         * Lookups use name(), so these constant names must match the tag names stored with the
         * points of existing racks.
         */
        FRONT_RACK_UNITS,
        REAR_RACK_UNITS
    }

    /**
     * Tag names of the RACK_CAPACITY points.
     */
    private enum RackCapacity
    {
        /**
         * Looked up by name() in createCapacityPercentPoint, so a rack whose points carry these
         * tags is never given a second copy of them.
         */
        KW_CAPACITY,
        KW_CAPACITY_PERCENT
    }

    /**
     * Tag name of the RACK_CIRCUIT_TOTAL point that sums the kW of the rack's circuits.
     */
    private static final String TOTAL_KW = "TOTAL_KW";

    public boolean rackExists(String rackId)
    {
        // Runs in its own transaction; copyRackDashboard uses it to refuse an unknown source id
        // before doing any work.
        return HibernateTransactionManager.executeAndReturn(em -> hibernateRackDao.existsById(rackId, em));
    }

    /**
     * Creates the rack with its collection of default points and its station component, in one
     * transaction, then re-reads it in a new one.
     */
    public RackDto createRack(RackDto rackDto)
    {
        String rackId;

        // Serializes create, update, import and export on this instance, so the duplicate-name
        // check and the insert cannot interleave. Monitors are reentrant, so importFromCsv can call
        // this.
        synchronized (this)
        {
            // Validation runs first, so a missing site, blank name, negative rack units or
            // duplicate name throws before any collection, entity or component is built.
            rackId = HibernateTransactionManager.executeAndReturn(em -> {
                // Resolves the site from the DTO's location id only; a null result becomes
                // RACK_MISSING_SITE in validateCreateUpdate.
                LocationEntity locationEntity = getParentLocation(rackDto, em);
                // Passing null as existingEntity makes any rack of the same name in the site a
                // conflict.
                validateCreateUpdate(rackDto, null, locationEntity, em);

                CollectionDto collectionDto = createDefaultCollection(rackDto);
                // The collection DTO is copied into a new CollectionEntity and attached to the
                // rack before the insert.
                RackEntity rackEntity = convertToNewEntity(rackDto, locationEntity, collectionDto);
                hibernateRackDao.create(rackEntity, em);

                // The points of the new collection have their ids now, so the percentage formula
                // can refer to them.
                createCapacityPercentPoint(rackEntity);
                // The collection is saved a second time so the percentage point, added in memory
                // after the insert, is stored as well.
                collectionService.updateCollectionInTransaction(rackEntity.getCollection(), em);

                // Built from the saved entity, so the station component includes the percentage
                // point along with the default points.
                niagaraComponentService.createNiagaraComponent(convertToNiagaraComponentDto(rackEntity));
                return rackEntity.getId();
            });
        }

        // Re-read outside the lock in a fresh transaction, so the DTO returned reflects what was
        // stored, path and KPIs included.
        return getRackById(rackId);
    }

    /**
     * Every rack is loaded and converted, and the query is applied to that list in memory.
     */
    public QueryResult<RackDto> getRacks(Query query)
    {
        // Minimal data is off, so each rack's KPI points are resolved too; the work grows with the
        // number of racks whatever the query's filter.
        List<RackDto> rackDtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<RackDto> dtos = new ArrayList<>();
            List<RackEntity> rackEntities = hibernateRackDao.find(em);
            if (isNotEmpty(rackEntities))
            {
                for (RackEntity rackEntity : rackEntities)
                {
                    dtos.add(convertToDto(rackEntity, false));
                }
            }
            return dtos;
        });

        // Filtering and whatever else the query asks for are done by executeQuery on the converted
        // DTOs.
        return executeQuery(query, rackDtos);
    }

    /**
     * Returns null when no rack has the id.
     */
    public RackDto getRackById(String rackId)
    {
        // findById's result goes straight to convertToDto, which maps a null entity to null.
        return HibernateTransactionManager.executeAndReturn(em ->
                convertToDto(hibernateRackDao.findById(rackId, em), false));
    }

    /**
     * Every rack, in the caller's transaction.
     */
    public List<RackEntity> getAllRackEntities(EntityManager em)
    {
        return hibernateRackDao.find(em);
    }

    /**
     * Rack path ("Site/Rack") to id, compared without regard to case.
     */
    public CaseInsensitiveMap<String, String> getRackPathToIdMap()
    {
        // Filled inside the transaction and returned after it; no racks give an empty map.
        CaseInsensitiveMap<String, String> rackPathToIdMap = new CaseInsensitiveMap<>();
        HibernateTransactionManager.execute(em -> {
            List<RackEntity> rackEntities = hibernateRackDao.find(em);
            if (isNotEmpty(rackEntities))
            {
                rackEntities.forEach(rackEntity -> rackPathToIdMap.put(buildRackPath(rackEntity), rackEntity.getId()));
            }
        });
        return rackPathToIdMap;
    }

    /**
     * Replaces the rack's name, site, rack units and KPIs with those of the DTO (a null rack-unit
     * count keeps the stored one) and updates its station component. When the name or site
     * changes, the components of the rack's circuits, which carry the rack name, are patched too.
     */
    public RackDto updateRack(RackDto rackDto)
    {
        synchronized (this)
        {
            // Load, validation, save and component updates share one transaction under the
            // instance lock; the final re-read runs after the lock is released.
            HibernateTransactionManager.execute(em -> {
                // An unknown id throws GENERAL_RECORD_NOT_FOUND before anything is changed.
                RackEntity rackEntity = hibernateRackDao.findById(rackDto.getId(), em);
                if (rackEntity == null)
                {
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, rackDto.getId());
                }

                // The site comes from the DTO, so a rack is moved by sending another location id;
                // a DTO without one fails validation with RACK_MISSING_SITE.
                LocationEntity locationEntity = getParentLocation(rackDto, em);
                validateCreateUpdate(rackDto, rackEntity, locationEntity, em);

                // Compared before the conversion overwrites the stored name and site.
                boolean pathChanged = !buildRackPath(rackEntity).equals(locationEntity.getName() + "/" + rackDto.getName());

                // Also checks the DTO's version against the stored one, then rewrites the
                // space-point formulas and KPIs of the stored rack.
                convertToExistingEntity(rackDto, rackEntity, locationEntity);
                hibernateRackDao.update(rackEntity, em);

                // The rack's own component is updated on every call, whether or not the path
                // changed.
                niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponentDto(rackEntity));

                // Example: stored "Lab/R1" against DTO site "Lab" and name "R2" gives "Lab/R2", a
                // change; "Lab/r1" is a change too, because equals compares case, and a rack
                // stored without a site ("R1") moved to "Lab" changes as well.
                if (pathChanged)
                {
                    patchCircuitComponents(rackEntity.getId(), em);
                }
            });
        }

        return getRackById(rackDto.getId());
    }

    /**
     * An unknown id does nothing. A rack that still holds assets is refused and kept. Otherwise
     * its dashboard, its circuits' links to it, the rack with its collection, and its station
     * component are removed.
     */
    public void deleteRack(String rackId)
    {
        // All removals for the rack run in this one transaction.
        HibernateTransactionManager.execute(em -> {
            RackEntity rackEntity = hibernateRackDao.findById(rackId, em);
            if (rackEntity != null)
            {
                // Checked before anything is removed, so a refused rack keeps its dashboard and
                // its station component.
                if (isNotEmpty(rackEntity.getAssets()))
                {
                    throw new InvalidParameterException(MessageKeys.RACK_DELETE_ASSETS_STILL_ASSOCIATED, rackEntity.getName());
                }

                // The dashboard lookup goes through dashboardService without this EntityManager;
                // only its deletion joins this transaction.
                DashboardDto dashboardDto = dashboardService.getDashboardForAssociation(
                        DashboardService.DashboardAssociationType.RACK, rackId);
                if (dashboardDto != null)
                {
                    dashboardService.deleteDashboardInTransaction(dashboardDto.getId(), em);
                }

                // The collection id is read before the delete, while the entity still holds its
                // collection.
                String collectionId = rackEntity.getCollection() == null ? null : rackEntity.getCollection().getId();
                hibernateRackDao.delete(rackId, em);

                // The station component is keyed by the rack's collection id.
                if (collectionId != null)
                {
                    // A rack that had no collection gets no component deletion call.
                    niagaraComponentService.deleteNiagaraComponent(collectionId);
                }
            }
        });
    }

    public BatchResultDto deleteRacks(Query query)
    {
        // A missing filter is rejected, so a batch delete cannot match every rack by default.
        if ((query == null) || (query.getFilter() == null))
        {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        BatchResultDto batchResultDto = new BatchResultDto();
        // The same in-memory query as getRacks; the matched count is the query's total, which
        // exceeds the processed count when deletes fail.
        QueryResult<RackDto> queryResult = getRacks(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (RackDto rackDto : queryResult.getResults())
        {
            try
            {
                // Each rack is deleted in its own transaction, so one failure does not stop the
                // others.
                deleteRack(rackDto.getId());
                // Counted only when deleteRack returns without throwing.
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            }
            catch (Exception e)
            {
                // A rack refused because it still holds assets lands here, is reported by id and
                // name, and is not counted as processed.
                batchResultDto.addErrorMessage(String.valueOf(rackDto.getId()), rackDto.getName(), e.getMessage());
            }
        }

        return batchResultDto;
    }

    public String exportToCsv(Query query) throws IOException
    {
        List<RackDto> rackDtos;

        // The lock is held only while reading; the CSV is built outside it.
        synchronized (this)
        {
            // The query is applied as in getRacks, so the CSV holds only the matched racks, in the
            // order of the query result.
            rackDtos = getRacks(query).getResults();
        }

        // An empty result still gives a CSV with the header row.
        return rackCsvParser.convertToCsv(rackDtos);
    }

    /**
     * Creates a rack for each CSV row whose site and name are new, and updates the rack otherwise
     * (an error when updateExisting is false). Each row is handled on its own; a failure is
     * reported against its row number and the next row goes on.
     */
    public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException
    {
        BatchResultDto batchResultDto = new BatchResultDto();
        // Counts rows that were created or updated; it is written to the result once, after the
        // loop.
        int numProcessed = 0;

        synchronized (this)
        {
            // Parsing happens under the lock; an IOException from it propagates before any row is
            // handled.
            CommonCsvParser.CsvParseResult<RackDto> parseResult = rackCsvParser.parseCsv(csv);

            // Counts every row, including rows that failed to parse.
            batchResultDto.setNumberMatched(parseResult.getRows().size());

            if (!parseResult.getRows().isEmpty())
            {
                // Loaded once and reused for every row rather than looked up per row.
                CaseInsensitiveMap<String, String> locationNameToIdMap = locationService.getLocationNameToIdMap();

                for (CommonCsvParser.CsvParseResult.Row<RackDto> row : parseResult.getRows())
                {
                    RackDto rackDto = row.getDto();

                    try
                    {
                        // A parse failure is reported with the parser's message and the row
                        // number; continue skips numProcessed, so the row is not counted.
                        if (row.failed())
                        {
                            batchResultDto.addErrorMessage(null, LocaleService.formatMessage(
                                    MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                            continue;
                        }

                        // A row without a DTO that reported no failure is still reported as
                        // unparsable.
                        if (rackDto == null)
                        {
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        }

                        if (isNullOrBlank(rackDto.getName()))
                        {
                            throw new InvalidParameterException(MessageKeys.RACK_MISSING_NAME);
                        }

                        if ((rackDto.getLocation() == null) || isNullOrBlank(rackDto.getLocation().getName()))
                        {
                            throw new InvalidParameterException(MessageKeys.RACK_MISSING_SITE);
                        }

                        // The lookup below and the later create both depend on this id, since
                        // getParentLocation reads only the id and never the name.
                        locationService.setLocationIdFromNameLookup(rackDto.getLocation(), locationNameToIdMap);

                        // A match by name and site id decides between update and create.
                        RackDto existingDto = getRackByNameAndLocation(rackDto.getName(), rackDto.getLocation().getId());

                        if (existingDto != null)
                        {
                            if (!updateExisting)
                            {
                                throw new InvalidParameterException(MessageKeys.RACK_ALREADY_EXISTS);
                            }

                            // The stored rack is the target and keeps its id, version and KPIs.
                            applyTemplateChanges(existingDto, rackDto);
                            // updateRack runs its own transaction, so rows saved earlier stay
                            // saved when a later row fails.
                            updateRack(existingDto);
                        }
                        else
                        {
                            // The row's DTO carries no id, so convertToExistingEntity skips the
                            // space-point and KPI step and the rack gets the default collection.
                            createRack(rackDto);
                        }

                        numProcessed++;
                    }
                    catch (Exception ex)
                    {
                        // Falls back to the localized unknown-error text when the exception
                        // carries no message.
                        String errorMessage = ex.getLocalizedMessage() == null ?
                                LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(
                                MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }

            // Set even when every row failed, giving 0 against the matched count.
            batchResultDto.setNumberProcessed(numProcessed);
        }

        return batchResultDto;
    }

    /**
     * Copies the source rack's dashboard to every rack the query matches (the query must have a
     * filter).
     */
    public BatchResultDto copyRackDashboard(Query query, String sourceRackId)
    {
        // The checks run in order (blank id, unknown id, missing filter), so the first failing one
        // decides the message.
        if (isNullOrBlank(sourceRackId))
        {
            throw new InvalidParameterException(MessageKeys.RACK_MISSING_SOURCE_ID);
        }
        if (!rackExists(sourceRackId))
        {
            throw new InvalidParameterException(MessageKeys.RACK_ID_NOT_FOUND, sourceRackId);
        }
        if ((query == null) || (query.getFilter() == null))
        {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        Map<String, String> destinationRackIdToNameMap = new HashMap<>();
        // Destination racks are keyed by id with their names; the source rack is not taken out, so
        // a filter that matches it puts it in the map too.
        getRacks(query).getResults().forEach(rackDto -> destinationRackIdToNameMap.put(rackDto.getId(), rackDto.getName()));

        // The copy runs in dashboardService; its batch result is returned unchanged.
        return dashboardService.copyDashboard(DashboardService.DashboardAssociationType.RACK, sourceRackId,
                destinationRackIdToNameMap);
    }

    /**
     * The rack's site name and its name joined with "/"; a rack without a site gives just its
     * name. Example: site "Lab", rack "R1" gives "Lab/R1".
     */
    public String buildRackPath(RackEntity rackEntity)
    {
        String path = "";
        if (rackEntity.getLocation() != null)
        {
            path += rackEntity.getLocation().getName() + "/";
        }
        path += rackEntity.getName();
        return path;
    }

    public RackDto convertToDto(RackEntity rackEntity, boolean getMinimalData)
    {
        return convertToDtoUsingCachedValues(rackEntity, getMinimalData, null);
    }

    /**
     * A null entity gives null. cachedValues is null when called through convertToDto. Minimal
     * data leaves the KPIs unset.
     */
    public RackDto convertToDtoUsingCachedValues(RackEntity rackEntity, boolean getMinimalData,
                                                 CachedValuesDto cachedValues)
    {
        RackDto rackDto = null;
        if (rackEntity != null)
        {
            rackDto = new RackDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(rackEntity, rackDto);
            rackDto.setName(rackEntity.getName());
            // The path is built from the entity's current site and name, so it follows renames and
            // moves.
            rackDto.setPath(buildRackPath(rackEntity));
            rackDto.setLocation(locationService.convertToDto(rackEntity.getLocation(), true));
            rackDto.setRackUnitsFront(rackEntity.getRackUnitsFront());
            rackDto.setRackUnitsRear(rackEntity.getRackUnitsRear());

            CollectionEntity collectionEntity = rackEntity.getCollection();
            if (collectionEntity != null)
            {
                // Set even with minimal data, so callers can always reach the rack's collection.
                rackDto.setCollectionId(collectionEntity.getId());

                // KPIs are looked up only when the collection has tagged points; a KPI tag missing
                // from the map leaves that KPI null.
                if (!getMinimalData && isNotEmpty(collectionEntity.getTaggedPoints()))
                {
                    Map<String, PointDto> kpiTagPointDtoMap = collectionService.getCollectionTagPointMap(
                            collectionEntity, CollectionTagType.KPI, false, cachedValues);
                    rackDto.setKpi1(kpiTagPointDtoMap.get(KpiTag.KPI1.name()));
                    rackDto.setKpi2(kpiTagPointDtoMap.get(KpiTag.KPI2.name()));
                    rackDto.setKpi3(kpiTagPointDtoMap.get(KpiTag.KPI3.name()));
                }
            }
        }
        return rackDto;
    }

    /**
     * The station component of the rack: its collection's points, named after the rack, at its
     * site, with "Site Rack" as alarm source.
     */
    public NiagaraComponentDto convertToNiagaraComponentDto(RackEntity rackEntity)
    {
        // The whole collection, points included, is converted; patchCircuitComponents strips
        // points from circuit components, but the rack's own keep them.
        CollectionDto collectionDto = collectionService.convertToDto(rackEntity.getCollection(), false);
        // A rack without a site gives an empty location name; trim then drops the leading space,
        // so the alarm source is just the rack name, while site "Lab" and rack "R1" give "Lab R1".
        String locationName = rackEntity.getLocation() == null ? "" : rackEntity.getLocation().getName();

        return new NiagaraComponentBuilder(collectionDto, rackEntity.getName(), locationName,
                (locationName + " " + rackEntity.getName()).trim())
                .rackName(rackEntity.getName())
                .enabled(true)
                .build();
    }

    /**
     * Creates the RACK_SPACE system points of a rack, which hold its front and rear rack units as
     * constant formulas (for example "42"). A null count falls back to the DTO's count. The tags go
     * into the collection DTO's tagged points; the points are returned and not added to its output
     * points.
     */
    public List<PointDto> createDefaultPointList(RackDto rackDto, CollectionDto collectionDto,
                                                 String rackUnitsFront, String rackUnitsRear)
    {
        // Created when missing so a collection DTO without a tag list can still take the tags.
        if (collectionDto.getTaggedPoints() == null)
        {
            collectionDto.setTaggedPoints(new ArrayList<>());
        }

        List<PointDto> spacePoints = new ArrayList<>();

        // Example: rackUnitsFront null and a DTO front count of 42 give the formula "42"; a given
        // string such as "40" is used as it stands, whatever the DTO holds.
        String frontFormula = rackUnitsFront != null ? rackUnitsFront :
                String.valueOf(BeanMappingUtils.toInt(rackDto == null ? null : rackDto.getRackUnitsFront()));
        // The point goes into spacePoints and its tag into the collection's tagged points; the
        // caller decides which output list the points join.
        collectionService.createTaggedSystemPoint(frontFormula,
                LocaleService.formatMessage(MessageKeys.RACK_POINT_FRONT_RACK_UNITS), RackSpace.FRONT_RACK_UNITS.name(),
                collectionDto.getTaggedPoints(), spacePoints, CollectionTagType.RACK_SPACE);

        String rearFormula = rackUnitsRear != null ? rackUnitsRear :
                String.valueOf(BeanMappingUtils.toInt(rackDto == null ? null : rackDto.getRackUnitsRear()));
        collectionService.createTaggedSystemPoint(rearFormula,
                LocaleService.formatMessage(MessageKeys.RACK_POINT_REAR_RACK_UNITS), RackSpace.REAR_RACK_UNITS.name(),
                collectionDto.getTaggedPoints(), spacePoints, CollectionTagType.RACK_SPACE);

        // createDefaultCollection adds these points to the collection's output points.
        return spacePoints;
    }

    /**
     * Adds the KW_CAPACITY_PERCENT point to the rack's collection: the kW of the rack's circuits
     * (TOTAL_KW) as a percentage of its kW capacity (KW_CAPACITY). A KW_CAPACITY point is added
     * first if the rack has none. A rack that already has the percentage point is left as it is.
     * The collection is changed in memory; the caller saves it.
     */
    public void createCapacityPercentPoint(RackEntity rackEntity)
    {
        CollectionEntity collectionEntity = rackEntity.getCollection();
        Map<String, PointEntity> capacityPointMap =
                collectionService.getCollectionTagPointEntityMap(collectionEntity, CollectionTagType.RACK_CAPACITY);

        // The early return makes repeat calls add no second percentage point.
        if (capacityPointMap.get(RackCapacity.KW_CAPACITY_PERCENT.name()) != null)
        {
            return;
        }

        PointEntity kwCapacity = capacityPointMap.get(RackCapacity.KW_CAPACITY.name());
        if (kwCapacity == null)
        {
            // A new KW_CAPACITY point starts at the constant formula "0" with precision 1, as
            // createDefaultCollection creates it.
            kwCapacity = addCapacityPointEntity(RackCapacity.KW_CAPACITY, "0",
                    MessageKeys.RACK_POINT_KW_CAPACITY, SystemUnits.KILOWATT, collectionEntity);
            kwCapacity.setPointPrecision(1);
        }

        // The kW total comes from the RACK_CIRCUIT_TOTAL tags that createDefaultCollection sets up
        // through rackCircuitAssociationService.
        PointEntity totalKw = collectionService.getCollectionTagPointEntityMap(
                collectionEntity, CollectionTagType.RACK_CIRCUIT_TOTAL).get(TOTAL_KW);

        // The formula refers to both points by id. A point added in this call gets its id only
        // when the collection is saved; until then, and without a kW total, the formula is 0.
        String formula = "0";
        if ((totalKw != null) && (totalKw.getId() != null) && (kwCapacity.getId() != null))
        {
            // For example 6 kW used of a capacity of 8 kW gives (6 / 8) * 100 = 75.
            formula = "(" + CollectionToken.createPointReference(totalKw.getId()) + " / " +
                    CollectionToken.createPointReference(kwCapacity.getId()) + ") * 100";
        }
        else
        {
            // Only a warning is logged; the rack is still saved with a percentage point of 0.
            EvoLogger.warning("Rack " + rackEntity.getName() + " has no saved kW total and kW capacity points; " +
                    "its kW capacity percentage is set to 0.");
        }

        // Added in both branches, so after this call the rack holds exactly one percentage point,
        // even when its formula is 0.
        addCapacityPointEntity(RackCapacity.KW_CAPACITY_PERCENT, formula,
                MessageKeys.RACK_POINT_KW_CAPACITY_PERCENT, SystemUnits.PERCENT, collectionEntity);
    }

    private PointEntity addCapacityPointEntity(RackCapacity tag, String formula, MessageKeys nameKey,
                                               SystemUnits units, CollectionEntity collectionEntity)
    {
        // A numeric system point bound to the collection; the RACK_CAPACITY tag added below is how
        // getCollectionTagPointEntityMap finds it on later calls.
        PointEntity pointEntity = pointService.createSystemPointEntity(
                LocaleService.formatMessage(nameKey), formula, PointType.NUMERIC, collectionEntity);
        pointEntity.setUnits(units);

        // The lists are created when missing so a collection that has none can still take the
        // point.
        if (collectionEntity.getOutputPoints() == null)
        {
            collectionEntity.setOutputPoints(new ArrayList<>());
        }
        collectionEntity.getOutputPoints().add(pointEntity);

        if (collectionEntity.getTaggedPoints() == null)
        {
            collectionEntity.setTaggedPoints(new ArrayList<>());
        }
        collectionEntity.getTaggedPoints().add(
                collectionService.createCollectionTagEntity(CollectionTagType.RACK_CAPACITY, pointEntity, tag.name()));

        return pointEntity;
    }

    /**
     * The collection of a new rack: its space points, its kW capacity point (0 until set through
     * the points) and the circuit totals.
     */
    private CollectionDto createDefaultCollection(RackDto rackDto)
    {
        // Both lists start empty; createDefaultPointList fills the tagged list and returns the
        // space points for the output list.
        CollectionDto collectionDto = new CollectionDto();
        collectionDto.setTaggedPoints(new ArrayList<>());
        collectionDto.setOutputPoints(new ArrayList<>());

        // The counts are passed as strings, so createDefaultPointList uses them and does not read
        // the DTO's counts again.
        collectionDto.getOutputPoints().addAll(createDefaultPointList(rackDto, collectionDto,
                String.valueOf(BeanMappingUtils.toInt(rackDto.getRackUnitsFront())),
                String.valueOf(BeanMappingUtils.toInt(rackDto.getRackUnitsRear()))));

        // Unlike the space points, this point is added straight to the output list by
        // createTaggedSystemPoint.
        PointDto kwCapacity = collectionService.createTaggedSystemPoint("0",
                LocaleService.formatMessage(MessageKeys.RACK_POINT_KW_CAPACITY), RackCapacity.KW_CAPACITY.name(),
                collectionDto.getTaggedPoints(), collectionDto.getOutputPoints(), CollectionTagType.RACK_CAPACITY);
        kwCapacity.setUnits(SystemUnits.KILOWATT);
        kwCapacity.setPrecision(1);

        // A new rack has no circuits yet, so its totals start at 0.
        rackCircuitAssociationService.setTotalOutputs(collectionDto, new ArrayList<>());

        return collectionDto;
    }

    private RackEntity convertToNewEntity(RackDto rackDto, LocationEntity locationEntity, CollectionDto collectionDto)
    {
        RackEntity rackEntity = new RackEntity();

        // The collection entity is filled from the DTO and given its created fields before it is
        // attached to the rack.
        CollectionEntity collectionEntity = new CollectionEntity();
        collectionService.convertToExistingEntity(collectionDto, collectionEntity);
        BeanMappingUtils.setDefaultCreatedFields(collectionEntity);
        rackEntity.setCollection(collectionEntity);

        // The new rack's DTO has no id, so the space-point and KPI step inside is skipped; the
        // space points already hold their counts from the DTO.
        convertToExistingEntity(rackDto, rackEntity, locationEntity);
        // Set after convertToExistingEntity, which stamps the updated fields first.
        BeanMappingUtils.setDefaultCreatedFields(rackEntity);
        return rackEntity;
    }

    private void convertToExistingEntity(RackDto rackDto, RackEntity rackEntity, LocationEntity locationEntity)
    {
        // The version is checked before any field is overwritten.
        OptimisticLockingHelper.validateVersion(rackDto, rackEntity);

        // Stamped before the fields change, on both create and update.
        BeanMappingUtils.setDefaultUpdatedFields(rackEntity);
        rackEntity.setName(rackDto.getName());
        rackEntity.setLocation(locationEntity);
        // Null counts keep the stored values, so a CSV row without rack-unit cells leaves them as
        // they are; on create they stay as the new entity holds them.
        if (rackDto.getRackUnitsFront() != null)
        {
            rackEntity.setRackUnitsFront(rackDto.getRackUnitsFront());
        }
        if (rackDto.getRackUnitsRear() != null)
        {
            rackEntity.setRackUnitsRear(rackDto.getRackUnitsRear());
        }

        // A stored rack's space points follow its rack units, and its KPIs are those of the DTO.
        if (rackDto.getId() != null && rackEntity.getCollection() != null)
        {
            CollectionEntity collectionEntity = rackEntity.getCollection();
            Map<String, PointEntity> spacePointMap =
                    collectionService.getCollectionTagPointEntityMap(collectionEntity, CollectionTagType.RACK_SPACE);
            PointEntity frontPoint = spacePointMap.get(RackSpace.FRONT_RACK_UNITS.name());
            if (frontPoint != null)
            {
                // Example: a stored front count of 42 with a DTO front of null keeps the formula
                // "42"; a DTO front of 45 turns it into "45".
                frontPoint.setDerivedFormula(String.valueOf(rackEntity.getRackUnitsFront()));
            }
            PointEntity rearPoint = spacePointMap.get(RackSpace.REAR_RACK_UNITS.name());
            if (rearPoint != null)
            {
                rearPoint.setDerivedFormula(String.valueOf(rackEntity.getRackUnitsRear()));
            }

            // The DTO's three KPIs are handed over as they stand, nulls included.
            collectionService.convertPointDtosToCollectionKpiEntities(
                    collectionEntity, rackDto.getKpi1(), rackDto.getKpi2(), rackDto.getKpi3());
        }
    }

    /**
     * The first argument receives the values and the second, a CSV row, supplies them: the name
     * and the rack units the row gives.
     */
    private void applyTemplateChanges(RackDto rackDto, RackDto template)
    {
        // Only the name and rack units come from the row; the stored site stays, which is the site
        // the row matched the rack by.
        templateChangesSvc.setValue(template.getName(), rackDto::setName);
        templateChangesSvc.setValue(template.getRackUnitsFront(), rackDto::setRackUnitsFront);
        templateChangesSvc.setValue(template.getRackUnitsRear(), rackDto::setRackUnitsRear);
    }

    private RackDto getRackByNameAndLocation(String name, String locationId)
    {
        // Returns null when no rack has that name in the site, since convertToDto maps null to
        // null.
        return HibernateTransactionManager.executeAndReturn(em ->
                convertToDto(hibernateRackDao.findByNameAndLocation(name, locationId, em), false));
    }

    /**
     * The site the DTO names by id, looked up in the caller's transaction; null if none is given
     * or it is unknown.
     */
    private LocationEntity getParentLocation(RackDto rackDto, EntityManager em)
    {
        LocationEntity locationEntity = null;
        if ((rackDto != null) && (rackDto.getLocation() != null) && !isNullOrBlank(rackDto.getLocation().getId()))
        {
            // Only the id is used, so a location DTO carrying just a name, as the CSV parser
            // builds it, resolves to null until its id is filled in.
            locationEntity = locationService.getLocationEntityById(rackDto.getLocation().getId(), em);
        }
        return locationEntity;
    }

    /**
     * The circuits in the rack carry its name in their station components, so they are patched
     * with their own fields only (no point lists).
     */
    private void patchCircuitComponents(String rackId, EntityManager em)
    {
        // Called after the rack is updated, within the same transaction.
        List<CircuitEntity> circuitEntities = hibernateCircuitDao.findByRack(rackId, em);
        if (isNotEmpty(circuitEntities))
        {
            List<NiagaraComponentDto> componentsToPatch = new ArrayList<>();
            for (CircuitEntity circuitEntity : circuitEntities)
            {
                NiagaraComponentDto niagaraComponentDto = circuitService.convertToNiagaraComponentDto(circuitEntity);
                // Point lists are nulled so only the circuit's own fields are sent in the patch.
                niagaraComponentDto.setInputPoints(null);
                niagaraComponentDto.setOutputPoints(null);
                componentsToPatch.add(niagaraComponentDto);
            }
            // All circuits go in one call; a rack without circuits makes no call.
            niagaraComponentService.patchNiagaraComponents(componentsToPatch);
        }
    }

    /**
     * Name required and unique within the site (the rack being updated may keep its own name);
     * the site must exist; rack units cannot be negative. existingEntity is null on create.
     */
    private void validateCreateUpdate(RackDto rackDto, RackEntity existingEntity, LocationEntity locationEntity,
                                      EntityManager em)
    {
        // Checked before the name and site, so a null DTO gets RACK_NULL_DEFINITION and not a
        // NullPointerException.
        if (rackDto == null)
        {
            throw new InvalidParameterException(MessageKeys.RACK_NULL_DEFINITION);
        }

        if (isNullOrBlank(rackDto.getName()))
        {
            throw new InvalidParameterException(MessageKeys.RACK_MISSING_NAME);
        }

        if (locationEntity == null)
        {
            throw new InvalidParameterException(MessageKeys.RACK_MISSING_SITE);
        }

        // Zero is allowed; only negative counts are refused, and null counts skip the check.
        if ((rackDto.getRackUnitsFront() != null && rackDto.getRackUnitsFront() < 0)
                || (rackDto.getRackUnitsRear() != null && rackDto.getRackUnitsRear() < 0))
        {
            throw new InvalidParameterException(MessageKeys.RACK_INVALID_RACK_UNITS);
        }

        // Example: updating rack A named "R1" finds A itself and passes; creating another "R1" in
        // the same site finds A and fails with RACK_NAME_EXISTS.
        RackEntity sameNameEntity = hibernateRackDao.findByNameAndLocation(rackDto.getName(), locationEntity.getId(), em);
        if ((sameNameEntity != null)
                && ((existingEntity == null) || !sameNameEntity.getId().equals(existingEntity.getId())))
        {
            throw new InvalidParameterException(MessageKeys.RACK_NAME_EXISTS, rackDto.getName());
        }
    }

    public RackService(HibernateCircuitDao hibernateCircuitDao, HibernateRackDao hibernateRackDao,
                       NiagaraComponentService niagaraComponentService, RackCsvParser rackCsvParser,
                       TemplateChangesService templateChangesSvc, @Lazy CircuitService circuitService,
                       @Lazy CollectionService collectionService, @Lazy DashboardService dashboardService,
                       @Lazy LocationService locationService, @Lazy PointService pointService,
                       @Lazy RackCircuitAssociationService rackCircuitAssociationService)
    {
        this.hibernateCircuitDao = hibernateCircuitDao;
        this.hibernateRackDao = hibernateRackDao;
        this.niagaraComponentService = niagaraComponentService;
        this.rackCsvParser = rackCsvParser;
        this.templateChangesSvc = templateChangesSvc;
        this.circuitService = circuitService;
        this.collectionService = collectionService;
        this.dashboardService = dashboardService;
        this.locationService = locationService;
        this.pointService = pointService;
        this.rackCircuitAssociationService = rackCircuitAssociationService;
    }
}
