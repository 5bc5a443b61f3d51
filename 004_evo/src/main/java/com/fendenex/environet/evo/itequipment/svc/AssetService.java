/*
 * Creates, reads, updates, deletes, imports and exports IT assets, running each database step in a
 * HibernateTransactionManager callback with the DAOs. Writes resolve the rack or enclosure named
 * by id and validate the name, the place and enclosure loops. They then map the DTO onto an
 * entity, and create and update re-read the stored asset through getAsset. Reads convert entities
 * to DTOs whose path is built by walking up enclosures to a rack, whose own path comes from
 * RackService. CSV import turns each row's path into a parent id through the rack and asset path
 * maps, then calls createAsset.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.itequipment.data.HibernateAssetDao;
import com.fendenex.environet.evo.itequipment.data.HibernateRackDao;
import com.fendenex.environet.evo.itequipment.data.entity.AssetEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.fendenex.common.util.StringUtils.isNullOrBlank;
import static com.fendenex.environet.evo.query.Query.executeQuery;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

/**
 * IT assets. An asset is placed in a rack, in an enclosure (an asset that holds other assets), or
 * in neither; its name is unique among the assets of the same place. Its path is the path of its
 * rack ("Site/Rack") or enclosure and its name, joined with "/", or just its name.
 */
@Service
public class AssetService
{
    private final AssetCsvParser assetCsvParser;
    /**
     * The DAOs always run with the EntityManager handed to the surrounding
     * HibernateTransactionManager callback.
     */
    private final HibernateAssetDao hibernateAssetDao;
    private final HibernateRackDao hibernateRackDao;
    /**
     * Injected lazily and resolved on first use.
     */
    @Lazy
    private final RackService rackService;

    /**
     * Throws InvalidParameterException, storing nothing, when a parent id is unknown, the name is
     * blank, both parents are given or the place already holds the name.
     */
    public AssetDto createAsset(AssetDto assetDto)
    {
        String assetId;

        // Serializes create, update, import and export on this instance, so the duplicate-name
        // check and the insert cannot interleave. Monitors are reentrant, so importFromCsv can call
        // this.
        synchronized (this)
        {
            assetId = HibernateTransactionManager.executeAndReturn(em -> {
                // Parents are loaded before validation, which reads their sibling lists, and in
                // the same transaction as the insert.
                RackEntity rackEntity = getParentRack(assetDto, em);
                AssetEntity enclosureEntity = getParentEnclosure(assetDto, em);
                validateCreateUpdate(assetDto, null, rackEntity, enclosureEntity, em);

                AssetEntity assetEntity = new AssetEntity();
                convertToExistingEntity(assetDto, assetEntity, rackEntity, enclosureEntity);
                // Runs after the shared mapping, which sets only the updated fields.
                BeanMappingUtils.setDefaultCreatedFields(assetEntity);
                hibernateAssetDao.create(assetEntity, em);

                return assetEntity.getId();
            });
        }

        // Re-read after the commit, so the caller gets the stored state.
        return getAsset(assetId);
    }

    /**
     * Every asset is loaded and converted, and the query is applied to that list in memory.
     */
    public QueryResult<AssetDto> getAssets(Query query)
    {
        // Conversion happens inside the callback because convertToDto follows each entity's rack
        // and enclosure links, and building paths walks up through them.
        List<AssetDto> assetDtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<AssetDto> dtos = new ArrayList<>();
            List<AssetEntity> assetEntities = hibernateAssetDao.find(em);
            if (isNotEmpty(assetEntities))
            {
                for (AssetEntity assetEntity : assetEntities)
                {
                    dtos.add(convertToDto(assetEntity));
                }
            }
            return dtos;
        });

        return executeQuery(query, assetDtos);
    }

    /**
     * Returns null when no asset has the id.
     */
    public AssetDto getAsset(String assetId)
    {
        return HibernateTransactionManager.executeAndReturn(em ->
                convertToDto(hibernateAssetDao.findById(assetId, em)));
    }

    /**
     * Asset path to id, compared without regard to case.
     */
    public CaseInsensitiveMap<String, String> getAssetPathToIdMap()
    {
        CaseInsensitiveMap<String, String> assetPathToIdMap = new CaseInsensitiveMap<>();
        HibernateTransactionManager.execute(em -> {
            List<AssetEntity> assetEntities = hibernateAssetDao.find(em);
            if (isNotEmpty(assetEntities))
            {
                // Keys are full paths as buildAssetPath builds them, so they match the paths that
                // a CSV export writes and an import reads.
                assetEntities.forEach(assetEntity -> assetPathToIdMap.put(buildAssetPath(assetEntity), assetEntity.getId()));
            }
        });
        return assetPathToIdMap;
    }

    /**
     * Replaces the asset's name and place (rack or enclosure, or neither) with those of the DTO.
     */
    public AssetDto updateAsset(AssetDto assetDto)
    {
        synchronized (this)
        {
            HibernateTransactionManager.execute(em -> {
                // Loaded in the same transaction that validates and writes it.
                AssetEntity assetEntity = hibernateAssetDao.findById(assetDto.getId(), em);
                if (assetEntity == null)
                {
                    throw new InvalidParameterException(MessageKeys.ASSET_NOT_FOUND, assetDto.getId());
                }

                RackEntity rackEntity = getParentRack(assetDto, em);
                AssetEntity enclosureEntity = getParentEnclosure(assetDto, em);
                // Passing the stored entity lets validation skip the asset itself in the name
                // check and look for enclosure loops.
                validateCreateUpdate(assetDto, assetEntity, rackEntity, enclosureEntity, em);

                // Rack and enclosure are both overwritten, so a DTO naming neither takes the asset
                // out of its rack or enclosure.
                convertToExistingEntity(assetDto, assetEntity, rackEntity, enclosureEntity);
                hibernateAssetDao.update(assetEntity, em);
            });
        }

        return getAsset(assetDto.getId());
    }

    /**
     * An unknown id does nothing. An enclosure that still holds assets is refused and kept.
     */
    public void deleteAsset(String assetId)
    {
        // One transaction per call; the delete runs only after the contents check passes.
        HibernateTransactionManager.execute(em -> {
            AssetEntity assetEntity = hibernateAssetDao.findById(assetId, em);
            if (assetEntity != null)
            {
                // Contents must be deleted or moved first; the error names the enclosure.
                if (isNotEmpty(assetEntity.getContainedAssets()))
                {
                    throw new InvalidParameterException(MessageKeys.ASSET_DELETE_STILL_CONTAINS_ASSETS, assetEntity.getName());
                }
                hibernateAssetDao.delete(assetId, em);
            }
        });
    }

    public BatchResultDto deleteAssets(Query query)
    {
        // A missing filter is rejected, so a batch delete cannot match every asset by default.
        if ((query == null) || (query.getFilter() == null))
        {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        BatchResultDto batchResultDto = new BatchResultDto();
        QueryResult<AssetDto> queryResult = getAssets(query);
        // Example: a filter matching three assets, one of them an enclosure still holding a
        // fourth, gives 3 matched, 2 processed and one error keyed by the enclosure's id and name.
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (AssetDto assetDto : queryResult.getResults())
        {
            try
            {
                // Each asset is deleted in its own transaction, so one failure does not stop the
                // others (an enclosure listed before its contents is refused).
                deleteAsset(assetDto.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            }
            catch (Exception e)
            {
                batchResultDto.addErrorMessage(String.valueOf(assetDto.getId()), assetDto.getName(), e.getMessage());
            }
        }

        return batchResultDto;
    }

    public String exportToCsv(Query query) throws IOException
    {
        List<AssetDto> assetDtos;

        // The lock is held only while reading; the CSV is built outside it.
        synchronized (this)
        {
            assetDtos = getAssets(query).getResults();
        }

        return assetCsvParser.convertToCsv(assetDtos);
    }

    /**
     * Creates an asset for each CSV row whose path is new. The path's last segment is the name;
     * the rest names the parent, looked up first as a rack path and then as an asset path (so an
     * enclosure must come in an earlier row than its contents). A row whose asset already exists is
     * an error when updateExisting is false; otherwise it is counted as processed, since a path
     * gives the asset nothing more to change. Each row is handled on its own.
     */
    public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException
    {
        BatchResultDto batchResultDto = new BatchResultDto();
        int numProcessed = 0;

        synchronized (this)
        {
            CommonCsvParser.CsvParseResult<AssetDto> parseResult = assetCsvParser.parseCsv(csv);

            // Counts every row, including rows that failed to parse.
            batchResultDto.setNumberMatched(parseResult.getRows().size());

            if (!parseResult.getRows().isEmpty())
            {
                // Read once for the whole import, since rows create only assets, never racks.
                CaseInsensitiveMap<String, String> rackPathToIdMap = rackService.getRackPathToIdMap();

                // Example, with rack path "Lab/R1" known: rows "Lab/R1/Chassis",
                // "Lab/R1/Chassis/Server 2" and "Loose" create an asset in the rack, an asset in
                // that new enclosure and an asset with no parent, giving 3 matched and 3
                // processed.
                for (CommonCsvParser.CsvParseResult.Row<AssetDto> row : parseResult.getRows())
                {
                    AssetDto assetDto = row.getDto();

                    try
                    {
                        // A row the parser could not read is reported with its row number and
                        // skipped; continue bypasses the numProcessed count.
                        if (row.failed())
                        {
                            batchResultDto.addErrorMessage(null, LocaleService.formatMessage(
                                    MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                            continue;
                        }

                        if (assetDto == null)
                        {
                            // A row marked as parsed but carrying no DTO is reported as
                            // unparsable.
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        }

                        if (isNullOrBlank(assetDto.getPath()))
                        {
                            throw new InvalidParameterException(MessageKeys.ASSET_MISSING_PATH);
                        }

                        // Reached when the path ends in '/', because the parser takes the name
                        // after the last '/'.
                        if (isNullOrBlank(assetDto.getName()))
                        {
                            throw new InvalidParameterException(MessageKeys.ASSET_MISSING_NAME);
                        }

                        // Read per row, since earlier rows may have added enclosures.
                        CaseInsensitiveMap<String, String> assetPathToIdMap = getAssetPathToIdMap();

                        // Compared without regard to case, so "lab/r1/server 2" matches a stored
                        // "Lab/R1/Server 2".
                        if (assetPathToIdMap.containsKey(assetDto.getPath()))
                        {
                            // With updateExisting true, the row changes nothing yet still counts
                            // toward numProcessed.
                            if (!updateExisting)
                            {
                                throw new InvalidParameterException(MessageKeys.ASSET_ALREADY_EXISTS);
                            }
                        }
                        else
                        {
                            setParentFromPath(assetDto, rackPathToIdMap, assetPathToIdMap);
                            // createAsset commits on its own, so rows created before a failing row
                            // remain stored.
                            createAsset(assetDto);
                        }

                        numProcessed++;
                    }
                    catch (Exception ex)
                    {
                        // Falls back to a generic localized message when the exception carries
                        // none.
                        String errorMessage = ex.getLocalizedMessage() == null ?
                                LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(
                                MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }

            // Counts created rows and tolerated existing rows; failed and unparsed rows appear
            // only as error messages.
            batchResultDto.setNumberProcessed(numProcessed);
        }

        return batchResultDto;
    }

    /**
     * A null entity gives null. The rack is given in its minimal form, the enclosure by its id,
     * name and path.
     */
    public AssetDto convertToDto(AssetEntity assetEntity)
    {
        AssetDto assetDto = convertToReferenceDto(assetEntity);
        if (assetDto != null)
        {
            assetDto.setRack(rackService.convertToDto(assetEntity.getRack(), true));
            // The enclosure goes through convertToReferenceDto, so its own rack and enclosure are
            // not nested and conversion stays one level deep however long the chain is.
            assetDto.setEnclosure(convertToReferenceDto(assetEntity.getEnclosure()));
        }
        return assetDto;
    }

    private AssetDto convertToReferenceDto(AssetEntity assetEntity)
    {
        AssetDto assetDto = null;
        if (assetEntity != null)
        {
            assetDto = new AssetDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(assetEntity, assetDto);
            assetDto.setName(assetEntity.getName());
            // The path covers the whole parent chain, even though only one level is nested as a
            // DTO.
            assetDto.setPath(buildAssetPath(assetEntity));
        }
        return assetDto;
    }

    /**
     * Example: asset "Server 2" in enclosure "Chassis" in rack "Lab/R1" gives
     * "Lab/R1/Chassis/Server 2".
     */
    private String buildAssetPath(AssetEntity assetEntity)
    {
        List<String> names = new ArrayList<>();
        // Compares entities by reference, so the guard does not rely on AssetEntity.equals, which
        // Lombok generates without the links.
        Set<AssetEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        AssetEntity current = assetEntity;
        String rackPath = null;
        // Walks up the enclosures; the set guards against a loop of enclosures.
        while (current != null && seen.add(current))
        {
            // Each name goes to the front, so the list reads outermost first.
            names.add(0, current.getName());
            if (current.getRack() != null)
            {
                // The first asset found in a rack ends the walk, and its enclosure, if any, is not
                // followed. With no rack anywhere, as for "Chassis" holding "Server 2", the result
                // is "Chassis/Server 2".
                rackPath = rackService.buildRackPath(current.getRack());
                break;
            }
            current = current.getEnclosure();
        }
        if (rackPath != null)
        {
            names.add(0, rackPath);
        }
        return String.join("/", names);
    }

    private void convertToExistingEntity(AssetDto assetDto, AssetEntity assetEntity, RackEntity rackEntity,
                                         AssetEntity enclosureEntity)
    {
        // The version is checked before any field is overwritten.
        OptimisticLockingHelper.validateVersion(assetDto, assetEntity);

        // Also runs on new entities, where createAsset then sets the created fields.
        BeanMappingUtils.setDefaultUpdatedFields(assetEntity);
        assetEntity.setName(assetDto.getName());
        assetEntity.setRack(rackEntity);
        assetEntity.setEnclosure(enclosureEntity);
    }

    /**
     * Sets the rack or enclosure a CSV path names: the path without its last segment, looked up
     * first among the racks and then among the assets. A path of one segment has no parent.
     */
    private void setParentFromPath(AssetDto assetDto, CaseInsensitiveMap<String, String> rackPathToIdMap,
                                   CaseInsensitiveMap<String, String> assetPathToIdMap)
    {
        // Example: "Lab/R1/Server 2" splits at the last '/' into the parent "Lab/R1" and the name
        // the parser already took.
        int separator = assetDto.getPath().lastIndexOf('/');
        if (separator < 0)
        {
            return;
        }

        String parentPath = assetDto.getPath().substring(0, separator);
        // Racks are tried first, so when a rack and an asset share a path, the path resolves to
        // the rack.
        if (rackPathToIdMap.containsKey(parentPath))
        {
            RackDto rackDto = new RackDto();
            rackDto.setId(rackPathToIdMap.get(parentPath));
            assetDto.setRack(rackDto);
        }
        else if (assetPathToIdMap.containsKey(parentPath))
        {
            AssetDto enclosureDto = new AssetDto();
            enclosureDto.setId(assetPathToIdMap.get(parentPath));
            assetDto.setEnclosure(enclosureDto);
        }
        else
        {
            // Fails only this row; importFromCsv reports it and goes on.
            throw new InvalidParameterException(MessageKeys.ASSET_PARENT_NOT_FOUND, parentPath);
        }
    }

    /**
     * The rack the DTO names by id, in the caller's transaction; null if none is given. An unknown
     * id throws.
     */
    private RackEntity getParentRack(AssetDto assetDto, EntityManager em)
    {
        RackEntity rackEntity = null;
        // A blank id counts as no rack, and the other fields of the nested RackDto are never read.
        if ((assetDto != null) && (assetDto.getRack() != null) && !isNullOrBlank(assetDto.getRack().getId()))
        {
            rackEntity = hibernateRackDao.findById(assetDto.getRack().getId(), em);
            if (rackEntity == null)
            {
                throw new InvalidParameterException(MessageKeys.RACK_ID_NOT_FOUND, assetDto.getRack().getId());
            }
        }
        return rackEntity;
    }

    /**
     * The enclosure the DTO names by id, in the caller's transaction; null if none is given. An
     * unknown id throws.
     */
    private AssetEntity getParentEnclosure(AssetDto assetDto, EntityManager em)
    {
        AssetEntity enclosureEntity = null;
        if ((assetDto != null) && (assetDto.getEnclosure() != null) && !isNullOrBlank(assetDto.getEnclosure().getId()))
        {
            enclosureEntity = hibernateAssetDao.findById(assetDto.getEnclosure().getId(), em);
            if (enclosureEntity == null)
            {
                throw new InvalidParameterException(MessageKeys.ASSET_NOT_FOUND, assetDto.getEnclosure().getId());
            }
        }
        return enclosureEntity;
    }

    /**
     * Name required; at most one parent; an asset cannot be put inside itself or an asset it
     * holds; the name must be unique among the assets of the same place (the asset being updated
     * may keep its own name). existingEntity is null on create.
     */
    private void validateCreateUpdate(AssetDto assetDto, AssetEntity existingEntity, RackEntity rackEntity,
                                      AssetEntity enclosureEntity, EntityManager em)
    {
        if (assetDto == null)
        {
            throw new InvalidParameterException(MessageKeys.ASSET_NULL_DEFINITION);
        }

        if (isNullOrBlank(assetDto.getName()))
        {
            throw new InvalidParameterException(MessageKeys.ASSET_MISSING_NAME);
        }

        // Checked after both ids have been resolved, so an unknown id is reported before this
        // error.
        if ((rackEntity != null) && (enclosureEntity != null))
        {
            throw new InvalidParameterException(MessageKeys.ASSET_INVALID_PARENT);
        }

        // Only an update can form a loop, since a new asset holds nothing. Example: A holds B and
        // B holds C; moving A into C walks C, B, A and is refused at A. seenIds ends the walk on a
        // loop already stored.
        if ((enclosureEntity != null) && (existingEntity != null))
        {
            Set<String> seenIds = new HashSet<>();
            for (AssetEntity current = enclosureEntity; current != null && seenIds.add(current.getId());
                 current = current.getEnclosure())
            {
                if (current.getId().equals(existingEntity.getId()))
                {
                    throw new InvalidParameterException(MessageKeys.ASSET_INVALID_ENCLOSURE);
                }
            }
        }

        List<AssetEntity> siblings;
        // Siblings come from the parent's loaded list; on create the new asset is not in it yet.
        if (rackEntity != null)
        {
            siblings = rackEntity.getAssets();
        }
        else if (enclosureEntity != null)
        {
            siblings = enclosureEntity.getContainedAssets();
        }
        else
        {
            // For assets with no parent, the DAO returns one asset with that name, or null.
            AssetEntity sameName = hibernateAssetDao.findByNameNoParent(assetDto.getName(), em);
            siblings = (sameName == null) ? null : Collections.singletonList(sameName);
        }

        if (siblings != null)
        {
            for (AssetEntity sibling : siblings)
            {
                // Names match without regard to case, so "server 2" clashes with "Server 2"; on
                // update the asset's own entry is skipped by id.
                if (assetDto.getName().equalsIgnoreCase(sibling.getName())
                        && ((existingEntity == null) || !sibling.getId().equals(existingEntity.getId())))
                {
                    throw new InvalidParameterException(MessageKeys.ASSET_NAME_EXISTS, assetDto.getName());
                }
            }
        }
    }

    public AssetService(AssetCsvParser assetCsvParser, HibernateAssetDao hibernateAssetDao,
                        HibernateRackDao hibernateRackDao, @Lazy RackService rackService)
    {
        this.assetCsvParser = assetCsvParser;
        this.hibernateAssetDao = hibernateAssetDao;
        this.hibernateRackDao = hibernateRackDao;
        this.rackService = rackService;
    }
}
