package com.fendenex.environet.evo.metadata.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.DeviceType;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetCategoryMetadataDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Turns circuits, devices, groups, racks and tenants into a list of data set category entries.
 * Each entry has a name and a type, and the type comes from the point's type and whether its
 * history is enabled.
 */
@Service
public class PointMetadataService {

    @Lazy
    private final CollectionService collectionService;

    @Lazy
    private final PointService pointService;

    /**
     * Both services are injected as lazy proxies, so this bean can be built before them; each is
     * resolved on its first call.
     */
    public PointMetadataService( @Lazy CollectionService collectionService, @Lazy PointService pointService) {
        this.collectionService = collectionService;
        this.pointService = pointService;
    }

    /**
     * <p>Builds the point entry metadata for the specified {@link CircuitDto}.</p>
     *
     * @param circuitDto the {@link CircuitDto}
     * @return a list of point entry metadata
     */
    List<DataSetCategoryMetadataDto.Entry> buildCircuitPointEntryMetadata(CircuitDto circuitDto) {
        return buildCollectionPointEntryMetadata(circuitDto.getCollectionId());
    }

    /**
     * <p>Builds the point entry metadata for the specified {@link DeviceDto}.</p>
     *
     * @param deviceDto the {@link DeviceDto}
     * @return a list of point entry metadata
     */
    List<DataSetCategoryMetadataDto.Entry> buildDevicePointEntryMetadata(DeviceDto deviceDto) {
        // Entry order is fixed: the BCM circuit-enclosure entries first, then the KPIs, then the
        // device and circuit points.
        List<DataSetCategoryMetadataDto.Entry> entryDtoList = new ArrayList<>();

        // If the device is a BCM, add the circuit enclosure entries.
        if (deviceDto.getDeviceType() != null && DeviceType.BCM == deviceDto.getDeviceType()) {
            entryDtoList.add(new DataSetCategoryMetadataDto.Entry(CategoryEntry.CIRCUIT_ENCLOSURE.CIRCUIT_NUMBERING));
            entryDtoList.add(new DataSetCategoryMetadataDto.Entry(CategoryEntry.CIRCUIT_ENCLOSURE.PANEL_SIDES));
            entryDtoList.add(new DataSetCategoryMetadataDto.Entry(CategoryEntry.CIRCUIT_ENCLOSURE.TERMINALS_PER_SIDE));
        }

        // Add the kpis as points.
        entryDtoList.addAll(buildKpiEntryMetadata(deviceDto.getKpi1(), deviceDto.getKpi2(), deviceDto.getKpi3()));

        // Add both device output points and circuit points associated to device as points.
        Map<String, PointEntity> deviceAndCircuitPointEntryNameMap =
                pointService.getDeviceAndCircuitPointEntryNameMap( deviceDto.getId() );
        // These entries keep whatever iteration order the returned map has.
        for (Map.Entry<String, PointEntity> mapEntry : deviceAndCircuitPointEntryNameMap.entrySet()) {
            // The point entry name is the key of the Map.Entry, while the point entry is the Map.Entry value.
            addPointEntry(entryDtoList, mapEntry.getValue(), mapEntry.getKey());
        }

        return entryDtoList;
    }

    /**
     * <p>Builds the point entry metadata for the specified {@link GroupDto}.</p>
     *
     * @param groupDto the {@link GroupDto}
     * @return a list of point entry metadata
     */
    List<DataSetCategoryMetadataDto.Entry> buildGroupPointEntryMetadata(GroupDto groupDto) {
        // Add the kpis as points.
        List<DataSetCategoryMetadataDto.Entry> entryDtoList = buildKpiEntryMetadata(
                groupDto.getKpi1(),
                groupDto.getKpi2(),
                groupDto.getKpi3()
        );
        // Add the output points as points.
        entryDtoList.addAll(
                buildCollectionPointEntryMetadata( groupDto.getCollectionId() )
        );
        return entryDtoList;
    }

    /**
     * <p>Builds the point entry metadata for the specified {@link RackDto}.</p>
     *
     * @param rackDto the {@link RackDto}
     * @return a list of point entry metadata
     */
    List<DataSetCategoryMetadataDto.Entry> buildRackPointEntryMetadata(RackDto rackDto) {
        // Add the kpis as points.
        List<DataSetCategoryMetadataDto.Entry> entryDtoList = buildKpiEntryMetadata(
                rackDto.getKpi1(),
                rackDto.getKpi2(),
                rackDto.getKpi3()
        );
        // Add the output points as points.
        entryDtoList.addAll(
                buildCollectionPointEntryMetadata( rackDto.getCollectionId() )
        );
        return entryDtoList;
    }

    /**
     * <p>Builds the point entry metadata for the specified {@link TenantDto}.</p>
     *
     * @param tenantDto the {@link TenantDto}
     * @return a list of point entry metadata
     */
    List<DataSetCategoryMetadataDto.Entry> buildTenantPointEntryMetadata(TenantDto tenantDto) {
        // Add the kpis as points.
        List<DataSetCategoryMetadataDto.Entry> entryList = buildKpiEntryMetadata(
                tenantDto.getKpi1(),
                tenantDto.getKpi2(),
                tenantDto.getKpi3()
        );
        // Add the output points as points.
        entryList.addAll(
                buildCollectionPointEntryMetadata( tenantDto.getCollectionId() )
        );
        return entryList;
    }

    /**
     * Returns an empty, mutable list when the id is null or blank, when no collection is found, or
     * when it has no output points. Callers append to the result.
     */
    private List<DataSetCategoryMetadataDto.Entry> buildCollectionPointEntryMetadata(String collectionId) {
        List<DataSetCategoryMetadataDto.Entry> entryDtoList = new ArrayList<>();

        if ( !StringUtils.isNullOrBlank( collectionId ) ) {
            CollectionDto collectionDto = collectionService.getCollection( collectionId, false);
            if ( collectionDto != null && CollectionUtils.isNotEmpty( collectionDto.getOutputPoints() ) ) {
                entryDtoList.addAll(
                        buildPointEntryMetadata( collectionDto.getOutputPoints() )
                );
            }
        }

        return entryDtoList;
    }

    /**
     * Each entry is named after its point, in list order. Null points add nothing.
     */
    private List<DataSetCategoryMetadataDto.Entry> buildPointEntryMetadata(List<PointDto> pointDtos) {
        List<DataSetCategoryMetadataDto.Entry> entryDtoList = new ArrayList<>();

        for (PointDto pointDto : pointDtos) {
            addPointEntry(entryDtoList, pointDto, pointDto.getName());
        }

        return entryDtoList;
    }

    /**
     * Each of the three KPI slots is optional, so the list holds 0 to 3 entries, named by the
     * KpiTag constant names. The list stays mutable because callers append collection points to
     * it.
     */
    private List<DataSetCategoryMetadataDto.Entry> buildKpiEntryMetadata(PointDto kpi1, PointDto kpi2, PointDto kpi3) {
        List<DataSetCategoryMetadataDto.Entry> entryDtoList = new ArrayList<>();

        addPointEntry(entryDtoList, kpi1, KpiTag.KPI1.name());
        addPointEntry(entryDtoList, kpi2, KpiTag.KPI2.name());
        addPointEntry(entryDtoList, kpi3, KpiTag.KPI3.name());

        return entryDtoList;
    }

    /**
     * A null point adds no entry, so a missing KPI or map value is skipped silently.
     */
    private void addPointEntry(List<DataSetCategoryMetadataDto.Entry> entryDtoList, PointDto pointDto, String entryName) {
        if ( pointDto != null ) {
            String entryType = getPointEntryType(pointDto.getType(), isHistorical(pointDto)).name();
            addPointEntry(entryDtoList, entryType, entryName);
        }
    }

    private void addPointEntry(List<DataSetCategoryMetadataDto.Entry> entryDtoList, PointEntity pointEntity, String entryName) {
        if ( pointEntity != null ) {
            String entryType = getPointEntryType(pointEntity.getType(), pointEntity.getHistoryEnabled()).name();
            addPointEntry(entryDtoList, entryType, entryName);
        }
    }

    private void addPointEntry(List<DataSetCategoryMetadataDto.Entry> entryDtoList, String entryType, String entryName) {
        DataSetCategoryMetadataDto.Entry pointEntry = new DataSetCategoryMetadataDto.Entry();
        pointEntry.setName(entryName);
        pointEntry.setType(entryType);
        pointEntry.setNumeric(CategoryEntry.EntryType.valueOf(entryType).isNumeric());
        pointEntry.setHistorical(CategoryEntry.EntryType.valueOf(entryType).isHistorical());
        entryDtoList.add(pointEntry);
    }

    /**
     * Numeric points map to NUMERIC_HISTORICAL or NUMERIC. Every other type, including a null
     * type, maps to HISTORICAL or NON_NUMERIC, depending on the history flag.
     */
    private CategoryEntry.EntryType getPointEntryType(PointType pointType, boolean isHistorical) {
        CategoryEntry.EntryType entryType;

        if (PointType.NUMERIC.equals(pointType)) {

            if (isHistorical) {
                entryType = CategoryEntry.EntryType.NUMERIC_HISTORICAL;
            } else {
                entryType = CategoryEntry.EntryType.NUMERIC;
            }

        } else if (isHistorical) {
            entryType = CategoryEntry.EntryType.HISTORICAL;
        } else {
            entryType = CategoryEntry.EntryType.NON_NUMERIC;
        }

        return entryType;
    }

    /**
     * A missing history config or a null enabled flag counts as not historical.
     */
    private boolean isHistorical(PointDto pointDto) {
        return (pointDto.getHistoryConfig() != null && pointDto.getHistoryConfig().getEnabled() != null && pointDto.getHistoryConfig().getEnabled());
    }

}
