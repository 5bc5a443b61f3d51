/*
 * Shared base for the builders whose instances have points. Subclasses call
 * getCollectionEntryPoint to turn an entry name into a PointDto, then buildPointEntry to fill the
 * entry from it. The collection service is the only state this class holds for them, and it is
 * used only when a name is not one of the KPI tags.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.query.DataSetQuery;

import java.util.ArrayList;

/**
 * The builders of the categories whose instances have points: an entry that names a point (see
 * isValidPointEntry) gets the point's value. The names are the ones the category metadata lists:
 * KPI1 to KPI3 for the instance's KPI points, and the names of the output points of its
 * collection, compared without regard to case.
 *
 * @param <T> the instances the data sets are built from
 */
abstract class CollectionDtoBuilder<T> extends DtoBuilder<T> {

    /**
     * Used only by getCollectionEntryPoint, to read a collection's output points.
     */
    protected final CollectionService collectionService;

    protected CollectionDtoBuilder(CollectionService collectionService) {
        this.collectionService = collectionService;
    }

    /**
     * Fills a point entry: the live value for NOW; for another timeframe an empty value list, which
     * the data set service fills from the point's history.
     */
    protected void buildPointEntry(DataSetDto.Entry entryDto, PointDto pointDto, DataSetQuery.EntrySelector entrySelector) {
        buildLiveValueEntryFromPointDto(entryDto, pointDto, entrySelector);
        // The empty list is added only for a resolved point whose values the base method left
        // null. An unresolved name (null point) keeps whatever that method left.
        if (pointDto != null && entryDto.getValues() == null) {
            entryDto.setValues(new ArrayList<>());
        }
    }

    /**
     * @return the KPI point or output point of the collection the entry names, or null
     */
    protected PointDto getCollectionEntryPoint(String entryName, String collectionId, PointDto kpi1, PointDto kpi2, PointDto kpi3) {
        // The name is trimmed once, so " kpi1 " matches KPI1 and " Inlet Temp " matches an output
        // point named "inlet temp". A null entryName throws NullPointerException here.
        String name = entryName.trim();
        // A KPI tag returns the given point even when it is null, so KPI names never fall through
        // to the collection search.
        if (KpiTag.KPI1.name().equalsIgnoreCase(name)) {
            return kpi1;
        }
        if (KpiTag.KPI2.name().equalsIgnoreCase(name)) {
            return kpi2;
        }
        if (KpiTag.KPI3.name().equalsIgnoreCase(name)) {
            return kpi3;
        }
        // A null or blank collection id skips the lookup. Otherwise the collection is read anew on
        // every call, once per entry, and when output point names repeat, the first match wins.
        if (!StringUtils.isNullOrBlank(collectionId)) {
            CollectionDto collectionDto = collectionService.getCollection(collectionId, false);
            if (collectionDto != null && collectionDto.getOutputPoints() != null) {
                for (PointDto pointDto : collectionDto.getOutputPoints()) {
                    if (name.equalsIgnoreCase(pointDto.getName())) {
                        return pointDto;
                    }
                }
            }
        }
        return null;
    }
}
