/*
 * Manages control groups, which are named sets of points, racks and assets. It handles create,
 * read, update and delete, batch delete by query, and CSV export and import. Create and update
 * share one path: a MemberPaths is built first, then inside one transaction the name is validated,
 * convertToExistingEntity copies the DTO onto the entity (resolving each member by id or path) and
 * the DAO stores it, and finally getControlGroup re-reads the result. Reads convert entities to
 * DTOs through the point, rack and asset services, and queries run on those DTOs in memory. The
 * instance monitor is the shared lock for create, update, import and export.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateControlGroupDao;
import com.fendenex.environet.evo.facilities.data.HibernatePointDao;
import com.fendenex.environet.evo.facilities.data.entity.ControlGroupEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ControlGroupDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.itequipment.data.HibernateAssetDao;
import com.fendenex.environet.evo.itequipment.data.HibernateRackDao;
import com.fendenex.environet.evo.itequipment.data.entity.AssetEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.AssetService;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.fendenex.common.util.StringUtils.isNullOrBlank;
import static com.fendenex.environet.evo.query.Query.executeQuery;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

/**
 * Control groups: named groups of points, racks and assets. Group names are unique. A member is
 * given by id, or by path when it has no id (as in CSV files, which name points, racks and assets
 * by path).
 */
@Service
public class ControlGroupService
{
    /**
     * Used only by exportToCsv and importFromCsv, to turn DTO lists into CSV text and CSV text
     * into per-row parse results.
     */
    private final ControlGroupCsvParser controlGroupCsvParser;
    /**
     * These DAOs are used only inside convertToExistingEntity, with the caller's EntityManager; a
     * null result from any lookup becomes an InvalidParameterException.
     */
    private final HibernateAssetDao hibernateAssetDao;
    private final HibernateControlGroupDao hibernateControlGroupDao;
    private final HibernatePointDao hibernatePointDao;
    private final HibernateRackDao hibernateRackDao;
    /**
     * Injected lazily and resolved on first use.
     */
    @Lazy
    private final AssetService assetService;
    /**
     * Like assetService, these supply the minimal member DTOs for convertToDto and the path-to-id
     * maps for MemberPaths.
     */
    @Lazy
    private final PointService pointService;
    @Lazy
    private final RackService rackService;

    /**
     * Returns the group as re-read after the transaction, not the argument. Validation, the
     * version check and every member lookup run before hibernateControlGroupDao.create, so any of
     * their exceptions leaves this method before the insert call.
     */
    public ControlGroupDto createControlGroup(ControlGroupDto controlGroupDto)
    {
        // Declared outside the lock so the new id can leave the synchronized block and be used by
        // the re-read.
        String controlGroupId;

        // Serializes create, update, import and export, so the duplicate-name check and the insert
        // cannot interleave. Monitors are reentrant, so importFromCsv can call this.
        synchronized (this)
        {
            // Built before the transaction opens, so the path-to-id reads it may make run first
            // and in their own transactions.
            MemberPaths memberPaths = new MemberPaths(controlGroupDto);
            controlGroupId = HibernateTransactionManager.executeAndReturn(em -> {
                // Passing null as existingId means any stored group with this name is rejected,
                // because no id equals null.
                validateCreateUpdate(controlGroupDto, null, em);

                ControlGroupEntity controlGroupEntity = new ControlGroupEntity();
                // Fills name, description and all three member lists; a member that cannot be
                // resolved throws here, before create is called.
                convertToExistingEntity(controlGroupDto, controlGroupEntity, memberPaths, em);
                // Runs after convertToExistingEntity, which has already applied
                // setDefaultUpdatedFields, so a new group gets both sets of defaults.
                BeanMappingUtils.setDefaultCreatedFields(controlGroupEntity);
                hibernateControlGroupDao.create(controlGroupEntity, em);

                // This id is what the re-read after the commit looks up.
                return controlGroupEntity.getId();
            });
        }

        // Re-read after the commit, so the caller gets the stored state.
        return getControlGroup(controlGroupId);
    }

    /**
     * Every control group is loaded and converted, and the query is applied in memory.
     */
    public QueryResult<ControlGroupDto> getControlGroups(Query query)
    {
        // Conversion happens inside the callback, while em is in use, because convertToDto walks
        // each entity's member collections.
        List<ControlGroupDto> controlGroupDtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<ControlGroupDto> dtos = new ArrayList<>();
            List<ControlGroupEntity> controlGroupEntities = hibernateControlGroupDao.find(em);
            // A null or empty result from find gives an empty list, so executeQuery always
            // receives a list.
            if (isNotEmpty(controlGroupEntities))
            {
                for (ControlGroupEntity controlGroupEntity : controlGroupEntities)
                {
                    dtos.add(convertToDto(controlGroupEntity));
                }
            }
            return dtos;
        });

        // Filtering runs on the converted DTOs, so a filter sees DTO fields such as member paths
        // rather than entity columns.
        return executeQuery(query, controlGroupDtos);
    }

    /**
     * Returns null when no control group has the id.
     */
    public ControlGroupDto getControlGroup(String controlGroupId)
    {
        // convertToDto maps a null entity to null, which is how an unknown id yields null.
        return HibernateTransactionManager.executeAndReturn(em ->
                convertToDto(hibernateControlGroupDao.findById(controlGroupId, em)));
    }

    /**
     * Replaces the group's name, description and members with those of the DTO. A null member
     * list empties that kind of member.
     */
    public ControlGroupDto updateControlGroup(ControlGroupDto controlGroupDto)
    {
        // Same lock as create, so the name check here cannot interleave with another create or
        // update through this service.
        synchronized (this)
        {
            MemberPaths memberPaths = new MemberPaths(controlGroupDto);
            HibernateTransactionManager.execute(em -> {
                ControlGroupEntity controlGroupEntity = hibernateControlGroupDao.findById(controlGroupDto.getId(), em);
                if (controlGroupEntity == null)
                {
                    // An update never creates a group; an id with no stored group fails before
                    // validation.
                    throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_ID_NOT_FOUND, controlGroupDto.getId());
                }

                // The entity's own id is passed so the group may keep its current name. For
                // example, renaming group g1 to "Pumps" fails only if "Pumps" belongs to a group
                // with another id.
                validateCreateUpdate(controlGroupDto, controlGroupEntity.getId(), em);
                // The member lists are rebuilt from the DTO, so the stored members are replaced,
                // not merged.
                convertToExistingEntity(controlGroupDto, controlGroupEntity, memberPaths, em);
                hibernateControlGroupDao.update(controlGroupEntity, em);
            });
        }

        // Read in a new transaction after the lock is released.
        return getControlGroup(controlGroupDto.getId());
    }

    /**
     * An unknown id does nothing. The members themselves are not touched.
     */
    public void deleteControlGroup(String controlGroupId)
    {
        HibernateTransactionManager.execute(em -> hibernateControlGroupDao.delete(controlGroupId, em));
    }

    public BatchResultDto deleteControlGroups(Query query)
    {
        // A missing filter is rejected, so a batch delete cannot match every group by default.
        if ((query == null) || (query.getFilter() == null))
        {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        BatchResultDto batchResultDto = new BatchResultDto();
        // Matching reuses getControlGroups, so the filter is applied in memory to the DTOs.
        QueryResult<ControlGroupDto> queryResult = getControlGroups(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        // Each delete runs in its own transaction, so one failure is recorded and the loop goes on
        // to the next group.
        for (ControlGroupDto controlGroupDto : queryResult.getResults())
        {
            try
            {
                deleteControlGroup(controlGroupDto.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            }
            catch (Exception e)
            {
                // The error is keyed by the group's id and labelled with its name.
                batchResultDto.addErrorMessage(String.valueOf(controlGroupDto.getId()),
                        controlGroupDto.getName(), e.getMessage());
            }
        }

        return batchResultDto;
    }

    public String exportToCsv(Query query) throws IOException
    {
        List<ControlGroupDto> controlGroupDtos;

        // The lock is held only while reading; the CSV is built outside it.
        synchronized (this)
        {
            // The query may be null here; getControlGroups passes it on to executeQuery unchanged.
            controlGroupDtos = getControlGroups(query).getResults();
        }

        return controlGroupCsvParser.convertToCsv(controlGroupDtos);
    }

    /**
     * Creates a control group for each CSV row whose name is new and updates the group of that
     * name otherwise. On update, a column that is absent leaves that field as stored; a present
     * member column replaces those members. Each row is handled on its own; a failure is reported
     * against its row number and the next row goes on.
     */
    public BatchResultDto importFromCsv(String csv) throws IOException
    {
        BatchResultDto batchResultDto = new BatchResultDto();
        // Counts only rows that reached create or update without an exception; failed rows are
        // reported but not counted.
        int numProcessed = 0;

        synchronized (this)
        {
            // Parsing happens inside the lock, so the name lookups and writes below see no
            // interleaved create or update from this service.
            CommonCsvParser.CsvParseResult<ControlGroupDto> parseResult = controlGroupCsvParser.parseCsv(csv);

            // Counts every row, including rows that failed to parse.
            batchResultDto.setNumberMatched(parseResult.getRows().size());

            for (CommonCsvParser.CsvParseResult.Row<ControlGroupDto> row : parseResult.getRows())
            {
                ControlGroupDto controlGroupDto = row.getDto();

                try
                {
                    // A row that failed to parse is reported with the parser's own message, and
                    // continue skips the rest of the loop body.
                    if (row.failed())
                    {
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(
                                MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                        continue;
                    }

                    // Guards a row that did not fail but carries no DTO.
                    if (controlGroupDto == null)
                    {
                        throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                    }

                    // Checked here because the name is what decides between create and update.
                    if (isNullOrBlank(controlGroupDto.getName()))
                    {
                        throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_MISSING_NAME);
                    }

                    // Uses its own transaction, separate from the later write; holding the lock
                    // keeps this service from creating the same name in between.
                    ControlGroupDto existingDto = getControlGroupByName(controlGroupDto.getName());

                    if (existingDto != null)
                    {
                        // The stored group is the target and keeps its id and version.
                        applyTemplateChanges(existingDto, controlGroupDto);
                        // updateControlGroup re-enters the monitor already held by this thread,
                        // then validates and re-reads the group; its return value is not used.
                        updateControlGroup(existingDto);
                    }
                    else
                    {
                        // createControlGroup validates the name again inside its transaction; its
                        // returned DTO is discarded.
                        createControlGroup(controlGroupDto);
                    }

                    numProcessed++;
                }
                catch (Exception ex)
                {
                    // Some exceptions have no localized message, so a generic text is used to keep
                    // every row error readable.
                    String errorMessage = ex.getLocalizedMessage() == null ?
                            LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                    batchResultDto.addErrorMessage(null, LocaleService.formatMessage(
                            MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                    // Logged with the exception, so the stack trace is kept in addition to the row
                    // message sent back.
                    EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                }
            }

            // Set once after the loop, from the local counter.
            batchResultDto.setNumberProcessed(numProcessed);
        }

        return batchResultDto;
    }

    /**
     * Points, racks and assets are given in their minimal form, which carries their paths.
     */
    private ControlGroupDto convertToDto(ControlGroupEntity controlGroupEntity)
    {
        // A null entity gives a null DTO, which getControlGroup and getControlGroupByName pass
        // straight to their callers.
        ControlGroupDto controlGroupDto = null;
        if (controlGroupEntity != null)
        {
            controlGroupDto = new ControlGroupDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(controlGroupEntity, controlGroupDto);
            controlGroupDto.setName(controlGroupEntity.getName());
            controlGroupDto.setDescription(controlGroupEntity.getDescription());

            List<PointDto> pointDtos = new ArrayList<>();
            if (controlGroupEntity.getPoints() != null)
            {
                // The member lists are set even when empty, so a DTO read here and sent back
                // through update keeps an empty kind empty instead of treating it as absent.
                controlGroupEntity.getPoints().forEach(pointEntity -> pointDtos.add(pointService.convertToDto(pointEntity, true)));
            }
            controlGroupDto.setPoints(pointDtos);

            List<RackDto> rackDtos = new ArrayList<>();
            if (controlGroupEntity.getRacks() != null)
            {
                controlGroupEntity.getRacks().forEach(rackEntity -> rackDtos.add(rackService.convertToDto(rackEntity, true)));
            }
            controlGroupDto.setRacks(rackDtos);

            List<AssetDto> assetDtos = new ArrayList<>();
            if (controlGroupEntity.getAssets() != null)
            {
                // Unlike points and racks, assets are converted without the extra flag.
                controlGroupEntity.getAssets().forEach(assetEntity -> assetDtos.add(assetService.convertToDto(assetEntity)));
            }
            controlGroupDto.setAssets(assetDtos);
        }
        return controlGroupDto;
    }

    private void convertToExistingEntity(ControlGroupDto controlGroupDto, ControlGroupEntity controlGroupEntity,
                                         MemberPaths memberPaths, EntityManager em)
    {
        // The version is checked before any field is overwritten.
        OptimisticLockingHelper.validateVersion(controlGroupDto, controlGroupEntity);

        BeanMappingUtils.setDefaultUpdatedFields(controlGroupEntity);
        controlGroupEntity.setName(controlGroupDto.getName());
        controlGroupEntity.setDescription(controlGroupDto.getDescription());

        // A fresh list is built each call. A null DTO list therefore stores no members of that
        // kind, and a non-null list replaces the old ones.
        List<PointEntity> pointEntities = new ArrayList<>();
        if (controlGroupDto.getPoints() != null)
        {
            for (PointDto pointDto : controlGroupDto.getPoints())
            {
                // resolveMemberId gives the DTO's id if present, otherwise the id mapped from its
                // path. For example, id blank with path "Room1/P7" becomes the id the point path
                // map holds for that path.
                PointEntity pointEntity = hibernatePointDao.findById(
                        resolveMemberId(pointDto.getId(), pointDto.getPointPath(), memberPaths::getPointPaths,
                                MessageKeys.POINT_MISSING_PATH, MessageKeys.POINT_PATH_NOT_FOUND), em);
                if (pointEntity == null)
                {
                    // The message uses pointDto.getId(), which is blank when the point was given
                    // by path only.
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, pointDto.getId());
                }
                // A point listed twice, such as once by id and once by its path, is stored once,
                // in first-seen order.
                addIfAbsent(pointEntities, pointEntity);
            }
        }
        controlGroupEntity.setPoints(pointEntities);

        List<RackEntity> rackEntities = new ArrayList<>();
        if (controlGroupDto.getRacks() != null)
        {
            for (RackDto rackDto : controlGroupDto.getRacks())
            {
                RackEntity rackEntity = hibernateRackDao.findById(
                        resolveMemberId(rackDto.getId(), rackDto.getPath(), memberPaths::getRackPaths,
                                MessageKeys.RACK_MISSING_PATH, MessageKeys.RACK_PATH_NOT_FOUND), em);
                if (rackEntity == null)
                {
                    // Reached when a rack id is unknown, or when a path resolves to an id the DAO
                    // no longer finds.
                    throw new InvalidParameterException(MessageKeys.RACK_ID_NOT_FOUND, rackDto.getId());
                }
                addIfAbsent(rackEntities, rackEntity);
            }
        }
        controlGroupEntity.setRacks(rackEntities);

        List<AssetEntity> assetEntities = new ArrayList<>();
        if (controlGroupDto.getAssets() != null)
        {
            for (AssetDto assetDto : controlGroupDto.getAssets())
            {
                AssetEntity assetEntity = hibernateAssetDao.findById(
                        resolveMemberId(assetDto.getId(), assetDto.getPath(), memberPaths::getAssetPaths,
                                MessageKeys.ASSET_MISSING_PATH, MessageKeys.ASSET_PATH_NOT_FOUND), em);
                if (assetEntity == null)
                {
                    throw new InvalidParameterException(MessageKeys.ASSET_NOT_FOUND, assetDto.getId());
                }
                // Duplicates are detected through the entities' equals, by a linear scan of the
                // list built so far.
                addIfAbsent(assetEntities, assetEntity);
            }
        }
        controlGroupEntity.setAssets(assetEntities);
    }

    /**
     * A member with an id is taken by its id; one without is looked up by its path, which must be
     * given and known.
     */
    private String resolveMemberId(String id, String path, Supplier<CaseInsensitiveMap<String, String>> pathToIdMap,
                                   MessageKeys missingPathKey, MessageKeys pathNotFoundKey)
    {
        // A non-blank id wins even when a path is also given, and the path is then never checked.
        if (!isNullOrBlank(id))
        {
            return id;
        }
        if (isNullOrBlank(path))
        {
            // A member with neither id nor path cannot be resolved.
            throw new InvalidParameterException(missingPathKey);
        }
        // The supplier is called only when the id is blank. MemberPaths loads a kind's map
        // whenever any member of that kind has a blank id, so in that case get() returns a loaded
        // map.
        String resolvedId = pathToIdMap.get().get(path);
        if (resolvedId == null)
        {
            // The path is included in the message so the caller can see which path had no id.
            throw new InvalidParameterException(pathNotFoundKey, path);
        }
        return resolvedId;
    }

    private static <T> void addIfAbsent(List<T> entities, T entity)
    {
        // contains uses equals, so each add costs a scan of the list; for n members the work grows
        // as n squared.
        if (!entities.contains(entity))
        {
            entities.add(entity);
        }
    }

    /**
     * Runs in its own transaction and returns null when no group has the name; members come back
     * in minimal form as from convertToDto.
     */
    private ControlGroupDto getControlGroupByName(String name)
    {
        return HibernateTransactionManager.executeAndReturn(em ->
                convertToDto(hibernateControlGroupDao.findByName(name, em)));
    }

    /**
     * The first argument receives the values and the second, a CSV row, supplies them: a
     * description or member list that the row does not have (null) is kept.
     */
    private void applyTemplateChanges(ControlGroupDto controlGroupDto, ControlGroupDto template)
    {
        // The name is never copied, since the group was found by that name. For example, a row
        // with no description column and points [P1] keeps the stored description, replaces the
        // points with [P1], and keeps the stored racks and assets.
        if (template.getDescription() != null)
        {
            controlGroupDto.setDescription(template.getDescription());
        }
        // An empty list, unlike null, is applied and so removes every member of that kind.
        if (template.getPoints() != null)
        {
            controlGroupDto.setPoints(template.getPoints());
        }
        if (template.getRacks() != null)
        {
            controlGroupDto.setRacks(template.getRacks());
        }
        if (template.getAssets() != null)
        {
            controlGroupDto.setAssets(template.getAssets());
        }
    }

    /**
     * Name required and unique; the group being updated, existingId, may keep its own name (it is
     * null on create).
     */
    private void validateCreateUpdate(ControlGroupDto controlGroupDto, String existingId, EntityManager em)
    {
        // Checked first; with a null DTO the later name lookup and convertToExistingEntity would
        // fail with a NullPointerException instead.
        if (controlGroupDto == null)
        {
            throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_NULL_DEFINITION);
        }

        if (isNullOrBlank(controlGroupDto.getName()))
        {
            throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_MISSING_NAME);
        }

        // The lookup runs in the caller's transaction, the one that will also write the group.
        ControlGroupEntity sameNameEntity = hibernateControlGroupDao.findByName(controlGroupDto.getName(), em);
        // A same-name group is allowed only when it is the group being updated.
        if ((sameNameEntity != null) && !sameNameEntity.getId().equals(existingId))
        {
            throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_NAME_EXISTS, controlGroupDto.getName());
        }
    }

    /**
     * The path-to-id maps a DTO needs for its members given by path only. A map is read only when
     * some member of its kind has no id, and before the transaction that stores the group, since
     * each read runs in its own transaction.
     */
    private final class MemberPaths
    {
        /**
         * Each map stays null unless some member of its kind lacks an id.
         */
        private CaseInsensitiveMap<String, String> pointPaths;
        private CaseInsensitiveMap<String, String> rackPaths;
        private CaseInsensitiveMap<String, String> assetPaths;

        private MemberPaths(ControlGroupDto controlGroupDto)
        {
            if (controlGroupDto != null)
            {
                // One member with a blank id is enough to load the whole point path map; members
                // that have ids are not looked up in it.
                if (controlGroupDto.getPoints() != null
                        && controlGroupDto.getPoints().stream().anyMatch(p -> isNullOrBlank(p.getId())))
                {
                    pointPaths = pointService.getPointPathToIdMap();
                }
                if (controlGroupDto.getRacks() != null
                        && controlGroupDto.getRacks().stream().anyMatch(r -> isNullOrBlank(r.getId())))
                {
                    rackPaths = rackService.getRackPathToIdMap();
                }
                if (controlGroupDto.getAssets() != null
                        && controlGroupDto.getAssets().stream().anyMatch(a -> isNullOrBlank(a.getId())))
                {
                    assetPaths = assetService.getAssetPathToIdMap();
                }
            }
        }

        private CaseInsensitiveMap<String, String> getPointPaths()
        {
            return pointPaths;
        }

        private CaseInsensitiveMap<String, String> getRackPaths()
        {
            return rackPaths;
        }

        private CaseInsensitiveMap<String, String> getAssetPaths()
        {
            return assetPaths;
        }
    }

    public ControlGroupService(ControlGroupCsvParser controlGroupCsvParser, HibernateAssetDao hibernateAssetDao,
                               HibernateControlGroupDao hibernateControlGroupDao, HibernatePointDao hibernatePointDao,
                               HibernateRackDao hibernateRackDao, @Lazy AssetService assetService,
                               @Lazy PointService pointService, @Lazy RackService rackService)
    {
        this.controlGroupCsvParser = controlGroupCsvParser;
        this.hibernateAssetDao = hibernateAssetDao;
        this.hibernateControlGroupDao = hibernateControlGroupDao;
        this.hibernatePointDao = hibernatePointDao;
        this.hibernateRackDao = hibernateRackDao;
        this.assetService = assetService;
        this.pointService = pointService;
        this.rackService = rackService;
    }
}
