/*
 * Turns IT assets into ASSET data sets. getAllInstances lists every asset from the asset service,
 * and createDataSet copies each asset's path and, when present, its rack's name and the rack
 * location's name as the site. getCategoryId and getDisplayName give the asset's id and name, and
 * buildEntry leaves every entry as it is.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.svc.AssetService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * ASSET data sets: one per IT asset, with its path, rack and site. Assets have no points, so only
 * calculated entries carry values.
 */
@Service
public class AssetDtoBuilder extends DtoBuilder<AssetDto> {

    private final AssetService assetService;

    public AssetDtoBuilder(AssetService assetService) {
        this.assetService = assetService;
    }

    @Override
    protected DataSetDto createDataSet(AssetDto assetDto) {
        DataSetDto dataSetDto = new DataSetDto();
        dataSetDto.setPath(assetDto.getPath());
        // The rack and its location are each optional. Without a rack, neither the rack name nor
        // the site name is set; a rack without a location sets only the rack name.
        if (assetDto.getRack() != null) {
            dataSetDto.setRackName(assetDto.getRack().getName());
            if (assetDto.getRack().getLocation() != null) {
                dataSetDto.setSiteName(assetDto.getRack().getLocation().getName());
            }
        }
        return dataSetDto;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.ASSET;
    }

    @Override
    public String getCategoryId(AssetDto assetDto) {
        return assetDto.getId();
    }

    @Override
    public String getDisplayName(AssetDto assetDto) {
        return assetDto.getName();
    }

    @Override
    public List<AssetDto> getAllInstances(Query query) {
        // The query argument is not used: the asset service is asked with null, so the list does
        // not depend on what the query selects.
        return assetService.getAssets(null).getResults();
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, AssetDto assetDto, DataSetQuery.EntrySelector entrySelector) {
        // no entries of their own
    }
}
