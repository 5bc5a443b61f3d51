/*
 * Builds LOCATION data sets from every location the location service returns. Each set uses the
 * location's name as both its path and its site name, with the location id as category id.
 * buildEntry adds nothing, so a selector of this category gets no value from this builder.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.svc.LocationService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * LOCATION data sets: one per site. Sites have no points, so only calculated entries carry values.
 */
@Service
public class LocationDtoBuilder extends DtoBuilder<LocationDto> {

    private final LocationService locationService;

    public LocationDtoBuilder(@Lazy LocationService locationService) {
        this.locationService = locationService;
    }

    @Override
    protected DataSetDto createDataSet(LocationDto locationDto) {
        DataSetDto dataSetDto = new DataSetDto();
        // The path and the site name are both the location name.
        dataSetDto.setPath(locationDto.getName());
        dataSetDto.setSiteName(locationDto.getName());
        return dataSetDto;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.LOCATION;
    }

    @Override
    public String getCategoryId(LocationDto locationDto) {
        return locationDto.getId();
    }

    @Override
    public String getDisplayName(LocationDto locationDto) {
        return locationDto.getName();
    }

    @Override
    public List<LocationDto> getAllInstances(Query query) {
        // The query argument is ignored; the service is asked with null, so no filtering happens
        // here.
        return locationService.getLocations(null).getResults();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, LocationDto locationDto, DataSetQuery.EntrySelector entrySelector) {
        // no entries of their own
    }
}
