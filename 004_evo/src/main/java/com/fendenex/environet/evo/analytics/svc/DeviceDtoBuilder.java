/*
 * Builds DEVICE data sets from every device the device service returns, with createDataSet filling
 * path, name and site. buildEntry checks the entry name against the three circuit enclosure names
 * first, then treats it as a point name. A KPI tag picks one of the device's KPI points, and any
 * other name goes to the point service with the device id. Each enclosure entry gets one value
 * from createSingleValueList, built from the device's layout, column count or position count.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * DEVICE data sets: one per device, with its path and site. Its entries are its circuit enclosure
 * layout (CIRCUIT_ENCLOSURE), its KPI points and its own and its circuits' points by name (circuit
 * points as "circuit name point name"); the alarm count comes from the station.
 */
@Service
public class DeviceDtoBuilder extends CollectionDtoBuilder<DeviceDto> {

    private final DeviceService deviceService;
    private final PointService pointService;

    public DeviceDtoBuilder(@Lazy DeviceService deviceService, @Lazy PointService pointService,
                            @Lazy CollectionService collectionService) {
        super(collectionService);
        this.deviceService = deviceService;
        this.pointService = pointService;
    }

    @Override
    protected DataSetDto createDataSet(DeviceDto deviceDto) {
        DataSetDto dataSetDto = new DataSetDto();
        dataSetDto.setPath(deviceDto.getPath());
        dataSetDto.setDeviceName(deviceDto.getName());
        if (deviceDto.getLocation() != null) {
            dataSetDto.setSiteName(deviceDto.getLocation().getName());
        }
        return dataSetDto;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.DEVICE;
    }

    @Override
    public String getCategoryId(DeviceDto deviceDto) {
        return deviceDto.getId();
    }

    @Override
    public String getDisplayName(DeviceDto deviceDto) {
        return deviceDto.getName();
    }

    @Override
    public List<DeviceDto> getAllInstances(Query query) {
        // The query is not passed on; the device service is asked with null.
        return deviceService.getDevices(null).getResults();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, DeviceDto deviceDto, DataSetQuery.EntrySelector entrySelector) {
        String entryName = entrySelector.getEntryName();
        // A name that equalsName accepts for one of the enclosure entries never reaches the point
        // lookup below.
        if (CategoryEntry.CIRCUIT_ENCLOSURE.CIRCUIT_NUMBERING.equalsName(entryName)) {
            entry.setValues(createSingleValueList(deviceDto.getEnclosureLayout()));
        } else if (CategoryEntry.CIRCUIT_ENCLOSURE.PANEL_SIDES.equalsName(entryName)) {
            // PANEL_SIDES always has a number: a missing column count, or one of 1 or less,
            // reports 1.
            entry.setValues(createSingleValueList(toText(getPanelSides(deviceDto))));
        } else if (CategoryEntry.CIRCUIT_ENCLOSURE.TERMINALS_PER_SIDE.equalsName(entryName)) {
            Integer positions = deviceDto.getEnclosurePositions();
            // Integer division rounds down, so 42 positions on 2 sides give 21, and so do 43. The
            // divisor is at least 1, so this never divides by zero; only a missing position count
            // gives a null value.
            entry.setValues(createSingleValueList(positions == null ? null : toText(positions / getPanelSides(deviceDto))));
        } else if (isValidPointEntry(entrySelector)) {
            // The null collection id limits this call to the KPI tags. A KPI tag whose point is
            // null returns null and then falls through to the point service under the same name.
            PointDto pointDto = getCollectionEntryPoint(entryName, null, deviceDto.getKpi1(), deviceDto.getKpi2(), deviceDto.getKpi3());
            if (pointDto == null) {
                // The point service gets the device id and the trimmed name. If it also returns
                // null, buildPointEntry adds no empty list.
                pointDto = pointService.getDeviceEntryPoint(deviceDto.getId(), entryName.trim());
            }
            buildPointEntry(entry, pointDto, entrySelector);
        }
    }

    /**
     * An enclosure without columns, or with one, has one side.
     */
    private int getPanelSides(DeviceDto deviceDto) {
        Integer columns = deviceDto.getEnclosureColumns();
        // A count of zero or below also counts as one side, which keeps the division for
        // TERMINALS_PER_SIDE away from zero.
        return columns != null && columns > 1 ? columns : 1;
    }

    /**
     * Keeps null as null, so an absent count becomes a null single value rather than the text
     * "null".
     */
    private static String toText(Integer number) {
        return number == null ? null : number.toString();
    }
}
