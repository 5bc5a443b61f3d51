/*
 * Keeps per-point and per-component status in distributed maps of the grid service, and derives
 * summary status from status counts. Point status DTOs are stored as they are. Component status is
 * packed into a ten-int array on write and unpacked on read, so serialize and deserialize must
 * share one index layout. updateOverallStatus picks the highest-priority status that has a
 * positive count. getRollupStatus merges many components into one DTO that counts components per
 * status, then applies that same priority pick. All callers share one instance reached through
 * getInstance.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointStatusDto;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.evo.imdg.ImdgService.DistributedMapName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

import static com.fendenex.environet.evo.facilities.svc.ComponentStatus.*;

public class ComponentStatusService {

    /**
     * Priority runs from highest to lowest. updateOverallStatus takes the first entry with a
     * positive count, so moving an entry changes which status wins.
     */
    public static final List<ComponentStatus> STATUS_PRIORITY_ORDER = new ArrayList<>(
            Arrays.asList(ALARM, DOWN, WARNING, INFO, MAINTENANCE, FAULT, NORMAL, DISABLED, UNKNOWN));

    private final ImdgService imdgService = ImdgService.getInstance();

    //Instance members
    private static final ComponentStatusService instance = new ComponentStatusService();

    /**
     * Every caller shares this one instance and its grid handle, and the private constructor below
     * stops other instances from being made.
     */
    public static ComponentStatusService getInstance() { return instance; }
    private ComponentStatusService(){}

    /**
     * Any string for which the enum lookup yields null becomes UNKNOWN, so callers never receive
     * null from this method.
     */
    public ComponentStatus lookupComponentStatus(String statusString) {
        ComponentStatus componentStatus = CommonUtils.enumLookup(statusString, ComponentStatus.class);
        return componentStatus != null ? componentStatus : UNKNOWN;
    }

    Map<String, PointStatusDto> getPointStatusMap() {
        // Entries are copied into a new HashMap, so adding or removing keys in the result leaves
        // the distributed map's keys untouched. The DTO values are the same objects the grid map
        // handed out.
        Map<String, PointStatusDto> results = new HashMap<>();
        Map<String, PointStatusDto> pointStatusMap = imdgService.getMap(DistributedMapName.POINT_STATUS);
        pointStatusMap.forEach(results::put);

        return results;
    }

    PointStatusDto getPointStatus(String pointId) {
        return (PointStatusDto) imdgService.getMapValue(DistributedMapName.POINT_STATUS, pointId);
    }

    /**
     * A null status is ignored rather than stored, so passing null cannot clear an entry.
     */
    public void setPointStatus(String pointId, PointStatusDto status) {
        if (status != null) {
            imdgService.setMapValue(DistributedMapName.POINT_STATUS, pointId, status);
        }
    }

    /**
     * Each stored ten-int array is unpacked into its own DTO, keyed by component id.
     */
    public Map<String, ComponentStatusDto> getComponentStatusMap() {
        Map<String, ComponentStatusDto> results = new HashMap<>();
        Map<String, int[]> componentStatusMap = imdgService.getMap(DistributedMapName.COMPONENT_STATUS);
        componentStatusMap.forEach((componentId, value) -> results.put(componentId, deserializeComponentStatusDto(value)));

        return results;
    }

    /**
     * A missing entry gives a null array, which unpacks to a freshly constructed DTO rather than
     * null.
     */
    public ComponentStatusDto getComponentStatus(String componentId) {
        return deserializeComponentStatusDto((int[]) imdgService.getMapValue(DistributedMapName.COMPONENT_STATUS, componentId));
    }

    /**
     * Null follows the same rule as setPointStatus. The overall status must already be set,
     * because packing reads its ordinal.
     */
    public void setComponentStatus(String componentId, ComponentStatusDto componentStatusDto) {
        if (componentStatusDto != null) {
            imdgService.setMapValue(DistributedMapName.COMPONENT_STATUS, componentId, serializeComponentStatusDto(componentStatusDto));
        }
    }

    /**
     * Example: alarm 0, down 0, warning 2 and normal 5 give WARNING, since WARNING comes before
     * NORMAL in the order. If no count is positive, the result stays UNKNOWN.
     */
    void updateOverallStatus(ComponentStatusDto componentStatusDto) {
        ComponentStatus overallStatus = UNKNOWN;
        for (ComponentStatus componentStatus : STATUS_PRIORITY_ORDER) {
            if (getCount(componentStatus, componentStatusDto) > 0) {
                overallStatus = componentStatus;
                break;
            }
        }

        componentStatusDto.setOverall(overallStatus);
    }

    /**
     * With no cache, every component is read from the grid.
     */
    public ComponentStatusDto getRollupStatus (List<String> componentIds) {
        return getRollupStatus(componentIds, null);
    }

    /**
     * Each component adds at most 1 to each bucket. It adds 1 to every status whose count is
     * positive, or, when its nine counts sum to zero, 1 only to the bucket of its overall status.
     * The rollup therefore counts components, not points. Example: A with alarm 3 and normal 2,
     * plus B with all zeros and overall DOWN, give alarm 1, normal 1, down 1, and overall ALARM.
     */
    public ComponentStatusDto getRollupStatus (List<String> componentIds, CachedValuesDto cachedValues) {
        ComponentStatusDto rollupStatus = new ComponentStatusDto();

        // For a null or empty id list, the new DTO is returned untouched and updateOverallStatus
        // is not run.
        if (CollectionUtils.isNotEmpty(componentIds)) {
            List<ComponentStatusDto> componentStatusDtos = new ArrayList<>();

            // When a cache map is present, ids missing from it are skipped. Only a null cache or a
            // null map falls back to the grid, where each returned array is unpacked and a null
            // one becomes a freshly constructed DTO.
            if (cachedValues != null && cachedValues.getComponentStatusMap() != null) {
                for (String componentId : componentIds) {
                    ComponentStatusDto componentStatusDto = cachedValues.getComponentStatusMap().get(componentId);
                    if (componentStatusDto != null) {
                        componentStatusDtos.add(componentStatusDto);
                    }
                }
            }
            else {
                getComponentStatusCacheValues(componentIds).forEach(cacheValue -> componentStatusDtos.add(deserializeComponentStatusDto(cacheValue)));
            }

            for (ComponentStatusDto componentStatusDto : componentStatusDtos) {
                // This sum decides which rule getRollupStatusIncrementValue applies: a zero total
                // means the component has no counts, so its overall status is counted instead.
                int statusCountsTotal = componentStatusDto.getAlarmCount()
                        + componentStatusDto.getWarningCount()
                        + componentStatusDto.getInfoCount()
                        + componentStatusDto.getFaultCount()
                        + componentStatusDto.getDownCount()
                        + componentStatusDto.getMaintenanceCount()
                        + componentStatusDto.getDisabledCount()
                        + componentStatusDto.getNormalCount()
                        + componentStatusDto.getUnknownCount();

                ComponentStatus overallStatus = componentStatusDto.getOverall();

                rollupStatus.setAlarmCount(rollupStatus.getAlarmCount() + getRollupStatusIncrementValue(overallStatus, ALARM, componentStatusDto.getAlarmCount(), statusCountsTotal));
                rollupStatus.setWarningCount(rollupStatus.getWarningCount() + getRollupStatusIncrementValue(overallStatus, WARNING, componentStatusDto.getWarningCount(), statusCountsTotal));
                rollupStatus.setInfoCount(rollupStatus.getInfoCount() + getRollupStatusIncrementValue(overallStatus, INFO, componentStatusDto.getInfoCount(), statusCountsTotal));
                rollupStatus.setDownCount(rollupStatus.getDownCount() + getRollupStatusIncrementValue(overallStatus, DOWN, componentStatusDto.getDownCount(), statusCountsTotal));
                rollupStatus.setFaultCount(rollupStatus.getFaultCount() + getRollupStatusIncrementValue(overallStatus, FAULT, componentStatusDto.getFaultCount(), statusCountsTotal));
                rollupStatus.setMaintenanceCount(rollupStatus.getMaintenanceCount() + getRollupStatusIncrementValue(overallStatus, MAINTENANCE, componentStatusDto.getMaintenanceCount(), statusCountsTotal));
                rollupStatus.setDisabledCount(rollupStatus.getDisabledCount() + getRollupStatusIncrementValue(overallStatus, DISABLED, componentStatusDto.getDisabledCount(), statusCountsTotal));
                rollupStatus.setNormalCount(rollupStatus.getNormalCount() + getRollupStatusIncrementValue(overallStatus, NORMAL, componentStatusDto.getNormalCount(), statusCountsTotal));
                rollupStatus.setUnknownCount(rollupStatus.getUnknownCount() + getRollupStatusIncrementValue(overallStatus, UNKNOWN, componentStatusDto.getUnknownCount(), statusCountsTotal));
            }

            // The overall status is recomputed from the summed rollup counts, not from the
            // components' own overall values.
            updateOverallStatus(rollupStatus);
        }

        return rollupStatus;
    }




    /**
     * Maps a status to its count field. Any status not listed here counts as 0, so it can never
     * win in updateOverallStatus.
     */
    private int getCount(ComponentStatus componentStatus, ComponentStatusDto componentStatusDto) {
        switch (componentStatus) {
            case NORMAL:
                return componentStatusDto.getNormalCount();
            case UNKNOWN:
                return componentStatusDto.getUnknownCount();
            case DISABLED:
                return componentStatusDto.getDisabledCount();
            case MAINTENANCE:
                return componentStatusDto.getMaintenanceCount();
            case DOWN:
                return componentStatusDto.getDownCount();
            case FAULT:
                return componentStatusDto.getFaultCount();
            case INFO:
                return componentStatusDto.getInfoCount();
            case WARNING:
                return componentStatusDto.getWarningCount();
            case ALARM:
                return componentStatusDto.getAlarmCount();
            default:
                return 0;
        }
    }

    /**
     * A null or empty list skips the grid call and returns an empty list.
     */
    private List<int []> getComponentStatusCacheValues(List<String> componentIds) {
        List<int []> values = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(componentIds)) {
            values = imdgService.getMapValues(DistributedMapName.COMPONENT_STATUS, componentIds);
        }

        return values;
    }

    /**
     * Returns 0 or 1. Example: a total of 5 with statusCount 2 gives 1, while a total of 0 with
     * overall DOWN gives 1 only when compareStatus is DOWN.
     */
    private int getRollupStatusIncrementValue(ComponentStatus overallComponentStatus, ComponentStatus compareStatus, int statusCount, int statusCountsTotal) {
        if (statusCountsTotal == 0) {
            if (overallComponentStatus == compareStatus) {
                return 1;
            }
        }
        else if (statusCount > 0) {
            return 1;
        }

        return 0;
    }

    /**
     * Index 0 holds the overall ordinal, then come alarm, warning, info, fault, down, maintenance,
     * disabled, normal and unknown. deserializeComponentStatusDto reads the same order. Because
     * the ordinal is stored, reordering the ComponentStatus constants changes how stored arrays
     * are read.
     */
    private int[] serializeComponentStatusDto(ComponentStatusDto componentStatusDto) {
        return new int[]{componentStatusDto.getOverall().ordinal(),
                componentStatusDto.getAlarmCount(),
                componentStatusDto.getWarningCount(),
                componentStatusDto.getInfoCount(),
                componentStatusDto.getFaultCount(),
                componentStatusDto.getDownCount(),
                componentStatusDto.getMaintenanceCount(),
                componentStatusDto.getDisabledCount(),
                componentStatusDto.getNormalCount(),
                componentStatusDto.getUnknownCount()};
    }

    /**
     * Indexes follow the serialize layout. A shorter array leaves later fields at the DTO's
     * defaults, entries past index 9 are ignored, and a null array returns the fresh DTO
     * unchanged.
     */
    private ComponentStatusDto deserializeComponentStatusDto(int [] cachedValue) {
        ComponentStatusDto componentStatusDto = new ComponentStatusDto();

        if (cachedValue != null) {
            for (int i = 0; i < cachedValue.length; i++) {
                int statusValue = cachedValue[i];

                if (i == 0) {
                    // values()[ordinal] throws ArrayIndexOutOfBoundsException for an ordinal
                    // outside the enum's range.
                    componentStatusDto.setOverall(ComponentStatus.values()[statusValue]);
                }
                else if (i == 1) {
                    componentStatusDto.setAlarmCount(statusValue);
                }
                else if (i == 2) {
                    componentStatusDto.setWarningCount(statusValue);
                }
                else if (i == 3) {
                    componentStatusDto.setInfoCount(statusValue);
                }
                else if (i == 4) {
                    componentStatusDto.setFaultCount(statusValue);
                }
                else if (i == 5) {
                    componentStatusDto.setDownCount(statusValue);
                }
                else if (i == 6) {
                    componentStatusDto.setMaintenanceCount(statusValue);
                }
                else if (i == 7) {
                    componentStatusDto.setDisabledCount(statusValue);
                }
                else if (i == 8) {
                    componentStatusDto.setNormalCount(statusValue);
                }
                else if (i == 9) {
                    componentStatusDto.setUnknownCount(statusValue);
                }
            }
        }

        return componentStatusDto;
    }
}
