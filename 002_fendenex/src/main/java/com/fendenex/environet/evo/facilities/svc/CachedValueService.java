/*
 * Builds a snapshot of up to four status and value maps so callers can resolve many ids against
 * one fetch, and answers single lookups from that snapshot or, when a map is absent, directly from
 * ComponentStatusService or the distributed map store. Callers first call getCachedValues with the
 * types they need, then pass the result to the per-id getters; passing null makes every getter
 * take its direct path. One eagerly created instance is shared, and it holds the two service
 * singletons it reads from.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointStatusDto;
import com.fendenex.environet.evo.imdg.ImdgService;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CachedValueService {

    private final ComponentStatusService componentStatusService = ComponentStatusService.getInstance();
    private final ImdgService imdgService = ImdgService.getInstance();

    private static final CachedValueService instance = new CachedValueService();

    public static CachedValueService getInstance(){
        return instance;
    }

    private CachedValueService() {
    }

    // Collects the requested caches so their values can be looked up in bulk.
    public CachedValuesDto getCachedValues(CacheType... cacheTypes) {
        CachedValuesDto cachedValues = new CachedValuesDto();

        // Putting the varargs into a set means a type listed twice is fetched once; with no
        // arguments the loop does not run and the returned DTO has none of its maps set.
        Set<CacheType> cacheTypeSet = new HashSet<>(Arrays.asList(cacheTypes));

        for (CacheType cacheType : cacheTypeSet) {
            switch (cacheType) {
                case COMPONENT_STATUS:
                    cachedValues.setComponentStatusMap(componentStatusService.getComponentStatusMap());
                    break;
                case POINT_STATUS:
                    cachedValues.setPointStatusMap(componentStatusService.getPointStatusMap());
                    break;
                case POINT_VALUE:
                    cachedValues.setPointLiveValueMap(imdgService.getMap(ImdgService.DistributedMapName.POINT_VALUE));
                    break;
                case LAST_POLL:
                    cachedValues.setLastSuccessfulPollMap(imdgService.getMap(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL));
                    break;
            }
        }

        return cachedValues;
    }

    public ComponentStatusDto getComponentStatus(String collectionId, CachedValuesDto cachedValues) {
        // Fallback to non-cached value if no value is provided
        if (cachedValues == null || cachedValues.getComponentStatusMap() == null) {
            return componentStatusService.getComponentStatus(collectionId);
        }

        // A present map that lacks the id yields a fresh empty ComponentStatusDto rather than
        // null.
        return cachedValues.getComponentStatusMap().getOrDefault(collectionId, new ComponentStatusDto());
    }

    public PointStatusDto getPointStatus(String pointId, CachedValuesDto cachedValues) {
        // Fallback to non-cached value if no value is provided
        if (cachedValues == null || cachedValues.getPointStatusMap() == null) {
            return componentStatusService.getPointStatus(pointId);
        }

        // As with component status, a missing id in a present map gives a new empty
        // PointStatusDto, never null.
        return cachedValues.getPointStatusMap().getOrDefault(pointId, new PointStatusDto());
    }

    public String getPointLiveValue(String pointId, CachedValuesDto cachedValues) {
        // Fallback to non-cached value if no value is provided
        if (cachedValues == null || cachedValues.getPointLiveValueMap() == null) {
            return (String) imdgService.getMapValue(ImdgService.DistributedMapName.POINT_VALUE, pointId);
        }

        // Unlike the status lookups, a missing id in the cached map returns null here, and the
        // direct path casts the stored value to String.
        return cachedValues.getPointLiveValueMap().get(pointId);
    }

    public Date getLastSuccessfulPoll(String collectionId, CachedValuesDto cachedValues) {
        // Fallback to non-cached value if no value is provided
        if (cachedValues == null || cachedValues.getLastSuccessfulPollMap() == null) {
            return (Date) imdgService.getMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, collectionId);
        }

        // A missing id returns null; the direct path casts the stored value to Date.
        return cachedValues.getLastSuccessfulPollMap().get(collectionId);
    }

    /**
     * Each constant makes getCachedValues fill exactly one map in its switch.
     */
    public enum CacheType {
        COMPONENT_STATUS,
        POINT_STATUS,
        POINT_VALUE,
        LAST_POLL;
    }
}
