/*
 * Builds RACK data sets from every rack the rack service returns. createDataSet sets the rack's
 * path, its name as rack name and its location's name as site. buildEntry passes the entry name,
 * the rack's collection id and its three KPI points to getCollectionEntryPoint, then fills the
 * entry with buildPointEntry. Both services are injected through @Lazy.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * RACK data sets: one per rack, with its path and site; its entries are its KPI points and the
 * output points of its collection, by name.
 */
@Service
public class RackDtoBuilder extends CollectionDtoBuilder<RackDto> {

    private final RackService rackService;

    public RackDtoBuilder(@Lazy RackService rackService, @Lazy CollectionService collectionService) {
        super(collectionService);
        this.rackService = rackService;
    }

    @Override
    protected DataSetDto createDataSet(RackDto rackDto) {
        DataSetDto dataSetDto = new DataSetDto();
        dataSetDto.setPath(rackDto.getPath());
        dataSetDto.setRackName(rackDto.getName());
        // A rack without a location leaves the site name unset.
        if (rackDto.getLocation() != null) {
            dataSetDto.setSiteName(rackDto.getLocation().getName());
        }
        return dataSetDto;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.RACK;
    }

    @Override
    public String getCategoryId(RackDto rackDto) {
        return rackDto.getId();
    }

    @Override
    public String getDisplayName(RackDto rackDto) {
        return rackDto.getName();
    }

    @Override
    public List<RackDto> getAllInstances(Query query) {
        // The query argument is not passed on; the rack service is asked with null.
        return rackService.getRacks(null).getResults();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, RackDto rackDto, DataSetQuery.EntrySelector entrySelector) {
        if (isValidPointEntry(entrySelector)) {
            // KPI1 to KPI3 pick the rack's own KPI points, even when these are null. Other names
            // search its collection's output points, reading the collection once per entry.
            buildPointEntry(entry, getCollectionEntryPoint(entrySelector.getEntryName(), rackDto.getCollectionId(),
                    rackDto.getKpi1(), rackDto.getKpi2(), rackDto.getKpi3()), entrySelector);
        }
    }
}
