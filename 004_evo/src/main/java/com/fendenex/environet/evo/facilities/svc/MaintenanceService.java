package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraMaintenanceDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto.State;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupableItemDto;
import com.fendenex.environet.evo.groups.svc.GroupableItemService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.Query.QueryEQFilter;
import com.fendenex.environet.evo.query.Query.QueryFilter;
import com.fendenex.environet.evo.query.Query.QueryGroupFilter;
import com.fendenex.environet.evo.query.Query.QueryInFilter;
import com.fendenex.environet.evo.query.Query.QueryLTFilter;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Provides services around Niagara Maintenance
 */
@Service
public class MaintenanceService {

    /* Services */
    private final GroupableItemService groupableItemService;

    private final NiagaraMaintenanceDao niagaraMaintenanceDao;

    /**
     * Spring injects a proxy here, so the collection service is resolved on first use rather than
     * when this service is constructed.
     */
    @Lazy
    private final CollectionService collectionService;

    /**
     * Returns a query of MaintenanceEvent's based on search query.
     * @param query used to search for items with maintenance data.
     */
    public QueryResult<MaintenanceEventDto> getMaintenanceEvents(Query query) {
        QueryResult<MaintenanceEventDto> queryResult = niagaraMaintenanceDao.getMaintenanceEvents(query);
        // The events in the returned page are filled in place with their maintenance items before
        // the page is handed back.
        expandMaintenanceEventComponents(queryResult.getResults());

        return queryResult;
    }

    /**
     * Returns a single MaintenanceEvent by id.
     * @param uuid of the maintenance event
     * @return MaintenanceEventDto
     */
    public MaintenanceEventDto getMaintenanceEvent(String uuid) {
        MaintenanceEventDto maintenanceEventDto =  niagaraMaintenanceDao.getMaintenanceEvent(uuid);
        // Wraps the single event so it goes through the same expansion as a page of results.
        expandMaintenanceEventComponents(Collections.singletonList(maintenanceEventDto));
        return maintenanceEventDto;
    }

    /**
     * Creates a maintenance event.
     * @param event dto filled with data
     * @return The created event with id
     */
    public MaintenanceEventDto createMaintenanceEvent(MaintenanceEventDto event) {

        if (event == null) {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
        }

        MaintenanceEventDto maintenanceEventDto = niagaraMaintenanceDao.createMaintenanceEvent(event);
        expandMaintenanceEventComponents(Collections.singletonList(maintenanceEventDto));
        return maintenanceEventDto;
    }

    /**
     * Updates a maintenance event.
     * @param template containing the updates
     * @param eventUuid of the event to update
     * @return The updated event with id
     */
    public MaintenanceEventDto updateMaintenanceEvent(MaintenanceEventDto template, String eventUuid) {
        MaintenanceEventDto maintenanceEventDto = niagaraMaintenanceDao.updateMaintenanceEvent(template, eventUuid);
        expandMaintenanceEventComponents(Collections.singletonList(maintenanceEventDto));
        return maintenanceEventDto;
    }

    /**
     * Updates any Active items to complete if the end date is passed
     * @return BatchResultDto with number affected
     */
    public BatchResultDto cleanupMaintenanceEvents() {

        // Set up the filters
        QueryFilter statusFilter = new QueryEQFilter("state", MaintenanceEventDto.State.ACTIVE);
        // The cutoff is the moment this runs, and the comparison is strict: an event whose
        // scheduled end equals now stays active.
        QueryFilter dateFilter = new QueryLTFilter("scheduledEnd", new Date());
        // Only events that are both active and past their end match.
        QueryFilter andFilter = new QueryGroupFilter(QueryGroupFilter.QueryGroupJunction.AND, statusFilter, dateFilter);

        // Fill out the query
        Query query = new Query();
        query.setFilter(andFilter);

        // And the template values
        MaintenanceEventDto template = new MaintenanceEventDto();
        // Only the state is set on the template, as the display-name string. The filter above
        // compares against the enum constant.
        template.setState(State.COMPLETE.displayName());

        // Update the items matching the filters with the given values
        return niagaraMaintenanceDao.updateMaintenanceEvents(query, template);
    }

    /**
     * Updates maintenance events based on a template and a query.
     * @param template containing the updates
     * @param query to pull maintenance items from
     * @return BatchResultDto with number affected
     */
    public BatchResultDto updateMaintenanceEvents(MaintenanceEventDto template, Query query) {
        // The DAO takes the query first and the template second, the reverse of this method's
        // parameters.
        return niagaraMaintenanceDao.updateMaintenanceEvents(query, template);
    }

    /**
     * Deletes a maintenance event by id.
     * @param uuid of the event to delete
     */
    public void deleteMaintenanceEvent(String uuid) {

        // Null, empty and whitespace-only ids are rejected before reaching the DAO.
        if (uuid == null || uuid.trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.MAINTENANCE_MISSING_UUID);
        }

        niagaraMaintenanceDao.deleteMaintenanceEvent(uuid);
    }

    /**
     * Deletes maintenance events based on the query.
     * @param query to retrieve maintenance delete targets
     */
    public BatchResultDto deleteMaintenanceEvents(Query query) {

        // A filter is required, so a query without one never reaches the batch delete.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        return niagaraMaintenanceDao.deleteMaintenanceEvents(query);
    }

    /**
     * Fills each event's maintenance items from its collection ids. All referenced collections are
     * fetched in one query, and the set removes duplicates. For example, events with ids [a, b]
     * and [b, c] lead to one lookup of a, b and c. A null or empty list does nothing.
     */
    private void expandMaintenanceEventComponents(List<MaintenanceEventDto> maintenanceEventDtos) {

        // Find the collection's we need
        Set<String> collectionIds = new HashSet<>();

        if (CollectionUtils.isNotEmpty(maintenanceEventDtos)) {
            for (MaintenanceEventDto maintenanceEventDto : maintenanceEventDtos) {
                if (maintenanceEventDto.getCollectionIds() != null) {
                    collectionIds.addAll(maintenanceEventDto.getCollectionIds());
                }
            }
        }

        // Pull them, put them into a map
        Map<String, CollectionDto> collectionDtoMap = new HashMap<>();

        if (CollectionUtils.isNotEmpty(collectionIds)) {
            Query query = new Query();
            query.setFilter(new QueryInFilter("id", new ArrayList<>(collectionIds)));
            QueryResult<CollectionDto> queryResult = collectionService.getCollections(query, true);

            if (queryResult != null && CollectionUtils.isNotEmpty(queryResult.getResults())) {
                for (CollectionDto collectionDto : queryResult.getResults()) {
                    // Keyed by id. If an id is returned twice, the later result wins.
                    collectionDtoMap.put(collectionDto.getId(), collectionDto);
                }
            }
        }

        if(CollectionUtils.isNotEmpty(maintenanceEventDtos)) {
            for (MaintenanceEventDto maintenanceEventDto : maintenanceEventDtos) {
                // Runs for every event, including those with null collection ids. Ids the lookup
                // did not return are simply absent from the map.
                List<GroupableItemDto> maintenanceItems = groupableItemService.expandCollectionListIntoGroupableItems(maintenanceEventDto.getCollectionIds(), collectionDtoMap);
                maintenanceEventDto.setMaintenanceItems(maintenanceItems);
            }
        }

    }

    /* Constructor */

    public MaintenanceService(GroupableItemService groupableItemService, NiagaraMaintenanceDao niagaraMaintenanceDao,
            @Lazy CollectionService collectionService) {
        this.groupableItemService = groupableItemService;
        this.niagaraMaintenanceDao = niagaraMaintenanceDao;
        this.collectionService = collectionService;
    }
}
