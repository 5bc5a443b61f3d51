/*
 * Builds CIRCUIT data sets from the circuits the circuit service lists, with createDataSet filling
 * names, path and tenant. buildEntry turns a selector's entry name into one of the output points
 * of the circuit's collection through the inherited getCollectionEntryPoint, then fills the entry
 * with buildPointEntry. Both services are injected through Spring's @Lazy, so each is resolved
 * only when first used.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * CIRCUIT data sets: one per circuit, with its device, rack, site and tenant; its entries are the
 * output points of its collection, by name.
 */
@Service
public class CircuitDtoBuilder extends CollectionDtoBuilder<CircuitDto> {

    private final CircuitService circuitService;

    public CircuitDtoBuilder(@Lazy CircuitService circuitService, @Lazy CollectionService collectionService) {
        super(collectionService);
        this.circuitService = circuitService;
    }

    @Override
    protected DataSetDto createDataSet(CircuitDto circuitDto) {
        DataSetDto dataSetDto = new DataSetDto();
        dataSetDto.setCircuitName(circuitDto.getName());
        // The rack name field receives the circuit's rack path, not a rack name.
        dataSetDto.setRackName(circuitDto.getRackPath());
        if (circuitDto.getDevice() != null) {
            dataSetDto.setDeviceName(circuitDto.getDevice().getName());
            // With a device, the path is the device path, "/" and the circuit name; for example,
            // device path "A/PDU1" and circuit "C3" give "A/PDU1/C3". Without a device, the path
            // is the circuit name alone and no site is set.
            dataSetDto.setPath(circuitDto.getDevice().getPath() + "/" + circuitDto.getName());
            if (circuitDto.getDevice().getLocation() != null) {
                dataSetDto.setSiteName(circuitDto.getDevice().getLocation().getName());
            }
        } else {
            dataSetDto.setPath(circuitDto.getName());
        }
        // Tenant id and name are added together and only when the circuit has a tenant, so a data
        // set may carry no tenant at all.
        if (circuitDto.getTenant() != null) {
            dataSetDto.addTenantId(circuitDto.getTenant().getTenantId());
            dataSetDto.addTenantName(circuitDto.getTenant().getName());
        }
        return dataSetDto;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.CIRCUIT;
    }

    @Override
    public String getCategoryId(CircuitDto circuitDto) {
        return circuitDto.getId();
    }

    @Override
    public String getDisplayName(CircuitDto circuitDto) {
        return circuitDto.getName();
    }

    @Override
    public List<CircuitDto> getAllInstances(Query query) {
        // The query is not passed on; the circuit service is asked with null.
        return circuitService.getCircuits(null).getResults();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, CircuitDto circuitDto, DataSetQuery.EntrySelector entrySelector) {
        if (isValidPointEntry(entrySelector)) {
            // Circuits have no KPI points, so all three KPI arguments are null. An entry named
            // KPI1 to KPI3 therefore resolves to null instead of searching the collection's output
            // points.
            buildPointEntry(entry, getCollectionEntryPoint(entrySelector.getEntryName(), circuitDto.getCollectionId(),
                    null, null, null), entrySelector);
        }
    }
}
