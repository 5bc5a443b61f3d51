/*
 * Builds POINT data sets, one per point the point service lists, with createDataSet copying each
 * optional part of the point's place. buildEntry fills an entry only when the selector passes the
 * inherited point-entry check and names this very point. The live value comes from the base
 * builder's buildLiveValueEntryFromPointDto, and an empty list is set when that leaves the values
 * null. No lookup is made, since the instance is already the point.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * POINT data sets: one per point, with where it is (path, device, circuit, rack, group, site,
 * tenant). An entry named like the point (without regard to case) gets its value; the state of its
 * history comes from the station.
 */
@Service
public class PointDtoBuilder extends DtoBuilder<PointDto> {

    private final PointService pointService;

    public PointDtoBuilder(@Lazy PointService pointService) {
        this.pointService = pointService;
    }

    @Override
    protected DataSetDto createDataSet(PointDto pointDto) {
        DataSetDto dataSetDto = new DataSetDto();
        // Each part below is optional and set only when present; a point may have a device and a
        // circuit, either one, or neither.
        dataSetDto.setPath(pointDto.getPointPath());
        if (pointDto.getDevice() != null) {
            dataSetDto.setDeviceName(pointDto.getDevice().getName());
        }
        if (pointDto.getCircuit() != null) {
            dataSetDto.setCircuitName(pointDto.getCircuit().getName());
        }
        if (pointDto.getRack() != null) {
            dataSetDto.setRackName(pointDto.getRack().getName());
        }
        if (pointDto.getGroup() != null) {
            dataSetDto.setGroupPath(pointDto.getGroup().getPath());
        }
        if (pointDto.getLocation() != null) {
            dataSetDto.setSiteName(pointDto.getLocation().getName());
        }
        if (pointDto.getTenant() != null) {
            // A tenant adds both its id and its name, keeping the two lists in step.
            dataSetDto.addTenantId(pointDto.getTenant().getTenantId());
            dataSetDto.addTenantName(pointDto.getTenant().getName());
        }
        return dataSetDto;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.POINT;
    }

    @Override
    public String getCategoryId(PointDto pointDto) {
        return pointDto.getId();
    }

    @Override
    public String getDisplayName(PointDto pointDto) {
        return pointDto.getName();
    }

    @Override
    public List<PointDto> getAllInstances(Query query) {
        // The query is not passed on; the point service is asked with null.
        return pointService.getPoints(null).getResults();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, PointDto pointDto, DataSetQuery.EntrySelector entrySelector) {
        // The trimmed entry name is compared with the point's own name without regard to case, so
        // "temp " matches a point named "Temp". Any other name leaves the entry untouched.
        if (isValidPointEntry(entrySelector) && entrySelector.getEntryName().trim().equalsIgnoreCase(pointDto.getName())) {
            buildLiveValueEntryFromPointDto(entry, pointDto, entrySelector);
            if (entry.getValues() == null) {
                // filled from the point's history by the data set service
                entry.setValues(new ArrayList<>());
            }
        }
    }
}
