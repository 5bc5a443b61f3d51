/*
 * Supplies the tenant-specific parts of TENANT data sets to CollectionDtoBuilder: how to list
 * tenants, identify and name them, seed each data set, and fill a requested entry. buildEntry
 * first looks for a custom field matching the entry name. Only when none matches does it resolve a
 * point, passing the tenant's collection id and its three KPI points to the inherited lookup.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * TENANT data sets: one per tenant, with its path, id and name. Its entries are its custom fields,
 * by name, its KPI points and the output points of its collection, by name.
 */
@Service
public class TenantDtoBuilder extends CollectionDtoBuilder<TenantDto> {

    private final TenantService tenantService;

    /**
     * Both services are injected lazily, as proxies that resolve the real beans on first use.
     */
    public TenantDtoBuilder(@Lazy TenantService tenantService, @Lazy CollectionService collectionService) {
        super(collectionService);
        this.tenantService = tenantService;
    }

    /**
     * Seeds the data set with the tenant's path, tenant id and name; entries are added afterwards
     * through buildEntry.
     */
    @Override
    protected DataSetDto createDataSet(TenantDto tenantDto) {
        DataSetDto dataSetDto = new DataSetDto();
        dataSetDto.setPath(tenantDto.getPath());
        dataSetDto.addTenantId(tenantDto.getTenantId());
        dataSetDto.addTenantName(tenantDto.getName());
        return dataSetDto;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.TENANT;
    }

    /**
     * Uses getId, not the tenantId that createDataSet stores on the data set.
     */
    @Override
    public String getCategoryId(TenantDto tenantDto) {
        return tenantDto.getId();
    }

    @Override
    public String getDisplayName(TenantDto tenantDto) {
        return tenantDto.getName();
    }

    /**
     * The query argument is not used here; every tenant returned by getTenants(null) is a
     * candidate.
     */
    @Override
    public List<TenantDto> getAllInstances(Query query) {
        return tenantService.getTenants(null).getResults();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, TenantDto tenantDto, DataSetQuery.EntrySelector entrySelector) {
        // A custom field shadows points: an entry whose name matches a custom field never resolves
        // to a point.
        String customField = getCustomField(tenantDto.getCustomFields(), entrySelector.getEntryName());
        if (customField != null) {
            entry.setValues(createSingleValueList(customField));
        } else if (isValidPointEntry(entrySelector)) {
            buildPointEntry(entry, getCollectionEntryPoint(entrySelector.getEntryName(), tenantDto.getCollectionId(),
                    tenantDto.getKpi1(), tenantDto.getKpi2(), tenantDto.getKpi3()), entrySelector);
        }
    }

    /**
     * @return the value of the custom field the entry names (without regard to case), or null
     */
    private static String getCustomField(Map<String, String> customFields, String entryName) {
        if (customFields != null && entryName != null) {
            for (Map.Entry<String, String> customField : customFields.entrySet()) {
                // Matching ignores case and surrounding spaces of the entry name, so " Floor "
                // matches the key "floor". If several keys differ only in case, the map's
                // iteration order decides which one matches.
                if (customField.getKey().equalsIgnoreCase(entryName.trim())) {
                    // A field that is present but null yields "", so it still counts as found and
                    // blocks the point lookup.
                    return customField.getValue() == null ? "" : customField.getValue();
                }
            }
        }
        return null;
    }
}
