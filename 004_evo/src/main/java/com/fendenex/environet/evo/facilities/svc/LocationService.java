/*
 * Manages sites: creating, reading, updating and deleting them, batch deletes by query, and CSV
 * import and export. Each database step runs inside a HibernateTransactionManager block, and the
 * creating and updating methods re-read the site in a second transaction afterwards to return it.
 * Writes validate the DTO first, then copy it onto an entity through one shared conversion, which
 * checks the version before any field changes. CSV import goes row by row through the same create
 * and update methods, holding this instance's lock, so its name lookups and writes are not
 * interleaved with other creates or updates.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateCircuitDao;
import com.fendenex.environet.evo.facilities.data.HibernateDeviceDao;
import com.fendenex.environet.evo.facilities.data.HibernateLocationDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.groups.data.HibernateGroupDao;
import com.fendenex.environet.evo.itequipment.data.HibernateRackDao;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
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
import com.fendenex.environet.evo.svc.TemplateChangesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.fendenex.common.util.StringUtils.isNullOrBlank;
import static com.fendenex.environet.evo.query.Query.executeQuery;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

/**
 * Sites (locations) where devices, racks and groups are placed. Site names are unique. Renaming a
 * site updates the station components of the devices, circuits and racks there, whose names
 * include the site name; a site that still has devices, racks or groups cannot be deleted.
 */
@Service
public class LocationService
{
    /**
     * Resolves contact names during import, checks that a referenced contact exists, and converts
     * a site's contact for the full DTO.
     */
    private final ContactService contactService;
    private final HibernateCircuitDao hibernateCircuitDao;
    private final HibernateDeviceDao hibernateDeviceDao;
    private final HibernateGroupDao hibernateGroupDao;
    private final HibernateLocationDao hibernateLocationDao;
    private final HibernateRackDao hibernateRackDao;
    /**
     * Used in both directions: it parses import text into rows of DTOs and renders query results
     * back to CSV text.
     */
    private final LocationCsvParser locationCsvParser;
    /**
     * Receives the batch of device, circuit and rack components rebuilt after a site rename.
     */
    private final NiagaraComponentService niagaraComponentService;
    private final TemplateChangesService templateChangesSvc;
    /**
     * These three are injected lazily, since each of them uses this service.
     */
    @Lazy
    private final CircuitService circuitService;
    @Lazy
    private final DeviceService deviceService;
    @Lazy
    private final RackService rackService;

    /**
     * The name check runs with existingId null, so any stored site with the same name is a clash.
     * Validation, conversion and insert share one transaction, and the returned DTO comes from a
     * separate read.
     */
    public LocationDto createLocation(LocationDto locationDto)
    {
        String locationId;

        // Serializes create, update, import and export on this instance, so the duplicate-name
        // check and the insert cannot interleave. Monitors are reentrant, so importFromCsv can call
        // this while holding the lock.
        synchronized (this)
        {
            locationId = HibernateTransactionManager.executeAndReturn(em -> {
                validateCreateUpdate(locationDto, null, em);

                LocationEntity locationEntity = convertToNewEntity(locationDto);
                hibernateLocationDao.create(locationEntity, em);

                // The id is read from the entity after hibernateLocationDao.create and is used
                // only once the transaction block has returned.
                return locationEntity.getId();
            });
        }

        // Re-read after the commit, so the caller gets the stored state.
        return getLocationById(locationId);
    }

    /**
     * Every site is loaded and converted, and the query is applied to that list in memory.
     */
    public QueryResult<LocationDto> getLocations(Query query)
    {
        // Conversion runs inside the transaction because the full form also reads each site's
        // contact through contactService.
        List<LocationDto> locationDtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<LocationDto> dtos = new ArrayList<>();
            List<LocationEntity> locationEntities = hibernateLocationDao.find(em);
            // An empty or null result from the DAO yields an empty list, so the query runs over no
            // sites rather than failing.
            if (isNotEmpty(locationEntities))
            {
                for (LocationEntity locationEntity : locationEntities)
                {
                    dtos.add(convertToDto(locationEntity, false));
                }
            }
            return dtos;
        });

        // The filtered result and its total count come from the whole converted list.
        // deleteLocations relies on this count for its matched number.
        return executeQuery(query, locationDtos);
    }

    /**
     * Returns null when no site has the id.
     */
    public LocationDto getLocationById(String locationId)
    {
        // Uses the full form, with address and contact, so callers such as the import see the
        // site's existing contact.
        return HibernateTransactionManager.executeAndReturn(em ->
                convertToDto(hibernateLocationDao.findById(locationId, em), false));
    }

    /**
     * Looks the site up in the caller's transaction. Returns null for a null or unknown id.
     */
    public LocationEntity getLocationEntityById(String locationId, EntityManager em)
    {
        return hibernateLocationDao.findById(locationId, em);
    }

    /**
     * Site name to id, compared without regard to case. Of names differing only in case the last
     * site read wins.
     */
    public CaseInsensitiveMap<String, String> getLocationNameToIdMap()
    {
        // The map is filled inside the transaction but built outside it, so it is returned after
        // the transaction ends. An empty site table gives an empty map.
        CaseInsensitiveMap<String, String> locationNameToIdMap = new CaseInsensitiveMap<>();

        HibernateTransactionManager.execute(em -> {
            List<LocationEntity> locationEntities = hibernateLocationDao.find(em);
            if (isNotEmpty(locationEntities))
            {
                locationEntities.forEach(locationEntity ->
                        locationNameToIdMap.put(locationEntity.getName(), locationEntity.getId()));
            }
        });

        return locationNameToIdMap;
    }

    /**
     * Sets the id of a site given by name (as in CSV files) from the name-to-id map. A null DTO or
     * a blank name leaves the id unchanged; a name that is not in the map throws.
     */
    public void setLocationIdFromNameLookup(LocationDto locationDto,
                                            CaseInsensitiveMap<String, String> locationNameToIdMap)
    {
        if ((locationDto != null) && !isNullOrBlank(locationDto.getName()))
        {
            // The lookup ignores case, so a CSV value of "north hall" finds the id stored under
            // "North Hall".
            String locationId = locationNameToIdMap.get(locationDto.getName());
            if (isNullOrBlank(locationId))
            {
                throw new InvalidParameterException(MessageKeys.SITE_NAME_NOT_FOUND, locationDto.getName());
            }
            locationDto.setId(locationId);
        }
    }

    /**
     * The id must belong to a stored site; a null id also ends in GENERAL_RECORD_NOT_FOUND,
     * because the lookup returns null. The name check passes the site's own id, so an unchanged
     * name is not a clash.
     */
    public LocationDto updateLocation(LocationDto locationDto)
    {
        synchronized (this)
        {
            HibernateTransactionManager.execute(em -> {
                LocationEntity locationEntity = hibernateLocationDao.findById(locationDto.getId(), em);
                if (locationEntity == null)
                {
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, locationDto.getId());
                }

                validateCreateUpdate(locationDto, locationEntity.getId(), em);

                // Compared before the conversion overwrites the stored name.
                boolean renamed = !locationDto.getName().equals(locationEntity.getName());

                convertToExistingEntity(locationDto, locationEntity);
                hibernateLocationDao.update(locationEntity, em);

                if (renamed)
                {
                    // Runs in the same transaction as the update and uses the same EntityManager
                    // for its queries. The components it sends are built from the renamed site's
                    // devices, circuits and racks.
                    patchNiagaraComponentsInLocation(locationEntity.getId(), em);
                }
            });
        }

        // The re-read happens after the lock is released, in its own transaction.
        return getLocationById(locationDto.getId());
    }

    /**
     * An unknown id does nothing. A site that devices, racks or groups still use is refused and
     * kept.
     */
    public void deleteLocation(String locationId)
    {
        // The usage checks and the delete share one transaction. Devices are checked first, then
        // racks, then groups, and the first use found throws with the site's name.
        HibernateTransactionManager.execute(em -> {
            LocationEntity locationEntity = hibernateLocationDao.findById(locationId, em);
            if (locationEntity != null)
            {
                if (isNotEmpty(hibernateDeviceDao.findByLocation(locationId, em))
                        || isNotEmpty(hibernateRackDao.findByLocation(locationId, em))
                        || isNotEmpty(hibernateGroupDao.findByLocation(locationId, em)))
                {
                    throw new InvalidParameterException(MessageKeys.SITE_DELETE_STILL_IN_USE, locationEntity.getName());
                }
                hibernateLocationDao.delete(locationId, em);
            }
        });
    }

    /**
     * Example: a filter matching three sites, one of which still holds a rack, gives numberMatched
     * 3, numberProcessed 2 and one error message naming that site.
     */
    public BatchResultDto deleteLocations(Query query)
    {
        // A missing filter is rejected, so a batch delete cannot match every site by default.
        if ((query == null) || (query.getFilter() == null))
        {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        BatchResultDto batchResultDto = new BatchResultDto();
        // Matches are collected first, and each delete then runs in its own transaction. A site
        // removed meanwhile by another caller is found missing and still counts as processed.
        QueryResult<LocationDto> queryResult = getLocations(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (LocationDto locationDto : queryResult.getResults())
        {
            try
            {
                // Each site is deleted in its own transaction, so one failure does not stop the
                // others.
                deleteLocation(locationDto.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            }
            catch (Exception e)
            {
                // String.valueOf turns a null id into the text "null" rather than failing while
                // the error is being reported.
                batchResultDto.addErrorMessage(String.valueOf(locationDto.getId()), locationDto.getName(), e.getMessage());
            }
        }

        return batchResultDto;
    }

    public String exportToCsv(Query query) throws IOException
    {
        List<LocationDto> locationDtos;

        // The lock is held only while reading; the CSV is built outside it.
        synchronized (this)
        {
            locationDtos = getLocations(query).getResults();
        }

        // The DTOs come from getLocations, so they are in the full form and the CSV can include
        // address and contact.
        return locationCsvParser.convertToCsv(locationDtos);
    }

    /**
     * Creates a site for each CSV row whose name is new, and updates the site of that name
     * otherwise (an error when updateExisting is false). Each row is handled on its own; a failure
     * is reported against its row number and the next row goes on.
     */
    public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException
    {
        BatchResultDto batchResultDto = new BatchResultDto();
        // Counts only rows that were created or updated. Parse failures and rejected rows appear
        // in numberMatched and as error messages, but not here.
        int numProcessed = 0;

        synchronized (this)
        {
            CommonCsvParser.CsvParseResult<LocationDto> parseResult = locationCsvParser.parseCsv(csv);

            // Counts every row, including rows that failed to parse.
            batchResultDto.setNumberMatched(parseResult.getRows().size());

            if (!parseResult.getRows().isEmpty())
            {
                // Read once per import, before the rows, so a contact created while the import
                // runs is not found by name.
                CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();

                for (CommonCsvParser.CsvParseResult.Row<LocationDto> row : parseResult.getRows())
                {
                    LocationDto locationDto = row.getDto();

                    try
                    {
                        if (row.failed())
                        {
                            batchResultDto.addErrorMessage(null, LocaleService.formatMessage(
                                    MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                            // The continue skips numProcessed++. Example: five rows with one parse
                            // failure and one duplicate name under updateExisting false give
                            // matched 5, processed 3 and two row errors.
                            continue;
                        }

                        if (locationDto == null)
                        {
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        }

                        if (isNullOrBlank(locationDto.getName()))
                        {
                            throw new InvalidParameterException(MessageKeys.SITE_MISSING_NAME);
                        }

                        // The row's contact is given by name and is turned into an id here, before
                        // either the create or the update path reads it.
                        contactService.setContactIdFromNameLookup(locationDto.getContact(), contactNameToIdMap);

                        // This lookup runs in its own transaction. Because the lock is held, no
                        // create or update through this instance can add that name between this
                        // check and the write below.
                        LocationDto existingDto = getLocationByName(locationDto.getName());

                        if (existingDto != null)
                        {
                            if (!updateExisting)
                            {
                                throw new InvalidParameterException(MessageKeys.SITE_ALREADY_EXISTS);
                            }

                            // The stored site is the target and keeps its id and version.
                            applyTemplateChanges(existingDto, locationDto);
                            // The stored DTO carries the version that was just read, so it goes
                            // through the version check in updateLocation. The lock is re-entered,
                            // not waited on.
                            updateLocation(existingDto);
                        }
                        else
                        {
                            // createLocation validates the row again, including the contact that
                            // was resolved above.
                            createLocation(locationDto);
                        }

                        numProcessed++;
                    }
                    catch (Exception ex)
                    {
                        // An exception without a localized message is reported as the generic
                        // unknown error, so the row's error entry always has text.
                        String errorMessage = ex.getLocalizedMessage() == null ?
                                LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(
                                MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }

            batchResultDto.setNumberProcessed(numProcessed);
        }

        return batchResultDto;
    }

    /**
     * A null entity gives null. Minimal data holds the identity, name and description of the
     * site; the full form adds its address and contact.
     */
    public LocationDto convertToDto(LocationEntity locationEntity, boolean getMinimalData)
    {
        // Used both for single reads and for every site in getLocations. Callers that only need
        // identity and labels pass true to skip the contact conversion.
        LocationDto locationDto = null;
        if (locationEntity != null)
        {
            locationDto = new LocationDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(locationEntity, locationDto);
            locationDto.setName(locationEntity.getName());
            locationDto.setDescription(locationEntity.getDescription());

            if (!getMinimalData)
            {
                locationDto.setAddress(locationEntity.getAddress());
                locationDto.setCity(locationEntity.getCity());
                locationDto.setState(locationEntity.getState());
                locationDto.setZip(locationEntity.getZip());
                locationDto.setContact(contactService.convertToDto(locationEntity.getContact()));
            }
        }
        return locationDto;
    }

    private LocationDto getLocationByName(String name)
    {
        // Uses the full form so the existing contact is present when applyTemplateChanges merges
        // the row's contact into it. Returns null when no site has the name.
        return HibernateTransactionManager.executeAndReturn(em ->
                convertToDto(hibernateLocationDao.findByName(name, em), false));
    }

    private LocationEntity convertToNewEntity(LocationDto locationDto)
    {
        LocationEntity locationEntity = new LocationEntity();
        // The shared conversion stamps the updated fields, and the created fields are added
        // afterwards, so a new site gets both.
        convertToExistingEntity(locationDto, locationEntity);
        BeanMappingUtils.setDefaultCreatedFields(locationEntity);
        return locationEntity;
    }

    /**
     * Shared by create and update. Every field is overwritten from the DTO, so a null address or
     * city in the DTO clears the stored value.
     */
    private void convertToExistingEntity(LocationDto locationDto, LocationEntity locationEntity)
    {
        // The version is checked before any field is overwritten, so a stale DTO throws and leaves
        // the entity unchanged.
        OptimisticLockingHelper.validateVersion(locationDto, locationEntity);

        BeanMappingUtils.setDefaultUpdatedFields(locationEntity);
        locationEntity.setName(locationDto.getName());
        locationEntity.setDescription(locationDto.getDescription());
        locationEntity.setAddress(locationDto.getAddress());
        locationEntity.setCity(locationDto.getCity());
        locationEntity.setState(locationDto.getState());
        locationEntity.setZip(locationDto.getZip());

        // A null contact, or one without an id, clears the association; otherwise the contact is
        // set from its id alone.
        ContactEntity contactEntity = null;
        if (locationDto.getContact() != null)
        {
            // Only the id is used to build the reference. Its existence was already checked by
            // validateCreateUpdate before this conversion runs.
            contactEntity = BeanMappingUtils.getTransientEntity(ContactEntity.class, locationDto.getContact().getId());
        }
        locationEntity.setContact(contactEntity);
    }

    /**
     * The first argument receives the values and the second supplies them: non-null fields of the
     * CSV row are copied, a blank one clears the field. A contact with a blank name clears the
     * contact.
     */
    private void applyTemplateChanges(LocationDto locationDto, LocationDto template)
    {
        templateChangesSvc.setValue(template.getName(), locationDto::setName);
        templateChangesSvc.setValue(template.getDescription(), locationDto::setDescription);
        templateChangesSvc.setValue(template.getAddress(), locationDto::setAddress);
        templateChangesSvc.setValue(template.getCity(), locationDto::setCity);
        templateChangesSvc.setValue(template.getState(), locationDto::setState);
        templateChangesSvc.setValue(template.getZip(), locationDto::setZip);
        // The contact is merged rather than copied, so a row that leaves the contact out keeps the
        // stored one.
        locationDto.setContact(BeanMappingUtils.getUpdatedDtoAssociation(locationDto.getContact(), template.getContact()));
    }

    /**
     * Name required and unique (the site being updated, existingId, may keep its own name; it is
     * null on create); the contact, if given by id, must exist.
     */
    private void validateCreateUpdate(LocationDto locationDto, String existingId, EntityManager em)
    {
        // Called inside the caller's transaction, before any entity is changed, so a failed check
        // leaves the stored site as it was.
        if (locationDto == null)
        {
            throw new InvalidParameterException(MessageKeys.SITE_NULL_DEFINITION);
        }

        if (isNullOrBlank(locationDto.getName()))
        {
            throw new InvalidParameterException(MessageKeys.SITE_MISSING_NAME);
        }

        LocationEntity sameNameEntity = hibernateLocationDao.findByName(locationDto.getName(), em);
        // Example: updating site "A" with the name held by site "B" finds B, whose id differs from
        // "A", and throws. Keeping A's own name finds A itself and passes. On create existingId is
        // null, so equals is false for any match.
        if ((sameNameEntity != null) && !sameNameEntity.getId().equals(existingId))
        {
            throw new InvalidParameterException(MessageKeys.SITE_NAME_EXISTS, locationDto.getName());
        }

        // This runs after the name checks, so a request with both a clashing name and an unknown
        // contact reports the name.
        contactService.validateExists(locationDto.getContact());
    }

    /**
     * The station components of the devices, circuits and racks at the site carry the site name,
     * so after a rename they are patched with their own fields only (no point lists).
     */
    private void patchNiagaraComponentsInLocation(String locationId, EntityManager em)
    {
        // The device service's result is copied into a new list so that circuits and racks can be
        // appended without changing the list it returned.
        List<NiagaraComponentDto> componentsToPatch = new ArrayList<>(
                deviceService.getNiagaraComponentDtosInLocation(locationId, em));

        // Circuits are found through the site of their device, not through a site of their own.
        List<CircuitEntity> circuitEntities = hibernateCircuitDao.findByDeviceLocation(locationId, em);
        if (isNotEmpty(circuitEntities))
        {
            for (CircuitEntity circuitEntity : circuitEntities)
            {
                componentsToPatch.add(circuitService.convertToNiagaraComponentDto(circuitEntity));
            }
        }

        List<RackEntity> rackEntities = hibernateRackDao.findByLocation(locationId, em);
        if (isNotEmpty(rackEntities))
        {
            for (RackEntity rackEntity : rackEntities)
            {
                componentsToPatch.add(rackService.convertToNiagaraComponentDto(rackEntity));
            }
        }

        if (!componentsToPatch.isEmpty())
        {
            for (NiagaraComponentDto niagaraComponentDto : componentsToPatch)
            {
                // Clearing both point lists before the call limits the patch to the components'
                // own fields.
                niagaraComponentDto.setInputPoints(null);
                niagaraComponentDto.setOutputPoints(null);
            }
            // All components go in one call, and only when the site has at least one device,
            // circuit or rack.
            niagaraComponentService.patchNiagaraComponents(componentsToPatch);
        }
    }

    public LocationService(ContactService contactService, HibernateCircuitDao hibernateCircuitDao,
                           HibernateDeviceDao hibernateDeviceDao, HibernateGroupDao hibernateGroupDao,
                           HibernateLocationDao hibernateLocationDao, HibernateRackDao hibernateRackDao,
                           LocationCsvParser locationCsvParser, NiagaraComponentService niagaraComponentService,
                           TemplateChangesService templateChangesSvc, @Lazy CircuitService circuitService,
                           @Lazy DeviceService deviceService, @Lazy RackService rackService)
    {
        this.contactService = contactService;
        this.hibernateCircuitDao = hibernateCircuitDao;
        this.hibernateDeviceDao = hibernateDeviceDao;
        this.hibernateGroupDao = hibernateGroupDao;
        this.hibernateLocationDao = hibernateLocationDao;
        this.hibernateRackDao = hibernateRackDao;
        this.locationCsvParser = locationCsvParser;
        this.niagaraComponentService = niagaraComponentService;
        this.templateChangesSvc = templateChangesSvc;
        this.circuitService = circuitService;
        this.deviceService = deviceService;
        this.rackService = rackService;
    }
}
