/*
 * Turns domain instances supplied by a subclass into DataSetDto objects for analytics queries.
 * getDataSets fetches instances through getAllInstances and builds a DTO for each instance that
 * has a category id. It lets the query filter that list, pairs each surviving DTO back with its
 * instance by category id, then fills its entries from the query's entry selectors through the
 * subclass's buildEntry. getDataSetInstancesByQuery runs the same filtering but returns the
 * instances instead. The protected helpers build value lists and live-point entries for subclasses
 * to use inside buildEntry.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public abstract class DtoBuilder<T> {
    public List<DataSetDto> getDataSets(DataSetQuery dataSetQuery) {
        List<T> instances = getAllInstances(dataSetQuery);
        return getDataSetsFromInstances(instances, dataSetQuery);
    }

    /**
     * Entries are built only after filtering, so instances the query rejects never reach
     * buildEntry; the output keeps the order of the filtered list.
     */
    private List<DataSetDto> getDataSetsFromInstances(List<T> instances, DataSetQuery dataSetQuery) {
        List<DataSetDto> dataSetDtoList = new ArrayList<>();
        List<DataSetWrapper<T>> dataSetWrappers = getDataDtoWrappersFromInstances(instances, dataSetQuery);

        for (DataSetWrapper<T> dataSetWrapper : dataSetWrappers) {
            DataSetDto dataSetDto = dataSetWrapper.getDataSet();
            T instance = dataSetWrapper.getInstance();
            List<DataSetDto.Entry> dataEntryDtoList = getDataSetEntriesFromInstance(instance, dataSetQuery);
            dataSetDto.setEntries(dataEntryDtoList);
            dataSetDtoList.add(dataSetDto);
        }
        return dataSetDtoList;
    }

    /**
     * The category name is the same for every DTO from one builder, while the id and display name
     * come from the instance.
     */
    private DataSetDto getDataSetFromInstance(T instance) {
        DataSetDto dataSetDto = createDataSet(instance);
        dataSetDto.setCategory(getCategory().name());
        dataSetDto.setCategoryId(getCategoryId(instance));
        dataSetDto.setDisplayName(getDisplayName(instance));
        return dataSetDto;
    }

    /**
     * A null selector list gives an empty entry list. Selectors for which createEntry returns null
     * are skipped, so the result can be shorter than the selector list.
     */
    private List<DataSetDto.Entry> getDataSetEntriesFromInstance(T instance, DataSetQuery dataSetQuery) {
        List<DataSetQuery.EntrySelector> entrySelectors = dataSetQuery.getEntrySelectors();
        List<DataSetDto.Entry> dataSetEntryDtoList = new ArrayList<>();
        if (entrySelectors != null) {
            for (DataSetQuery.EntrySelector entrySelector : entrySelectors) {
                DataSetDto.Entry dataSetEntryDto = createEntry(instance, entrySelector, dataSetQuery.getCategory());
                if (dataSetEntryDto != null) {
                    dataSetEntryDtoList.add(dataSetEntryDto);
                }
            }
        }
        return dataSetEntryDtoList;
    }

    protected abstract DataSetDto createDataSet(T instance);
    protected abstract DataSetQuery.Category getCategory();
    public abstract String getCategoryId(T instance);
    public abstract String getDisplayName(T instance);

    /**
     * This reuses the DTO filtering so the instances returned match exactly those that getDataSets
     * would report, in the filtered order.
     */
    public List<T> getDataSetInstancesByQuery(Query query) {
        List<T> filteredInstances = new ArrayList<>();
        List<T> instances = getAllInstances(query);
        List<DataSetWrapper<T>> dataSetWrappers = getDataDtoWrappersFromInstances(instances, query);
        for (DataSetWrapper<T> dataSetWrapper : dataSetWrappers) {
            filteredInstances.add(dataSetWrapper.getInstance());
        }
        return filteredInstances;
    }

    /**
     * The map is keyed by category id, so two instances sharing an id collapse to the later one.
     * For example, A and B both with id "x" give two DTOs, but both wrappers receive B. Pairing
     * after the filter depends on filterList keeping each DTO's category id unchanged.
     */
    private List<DataSetWrapper<T>> getDataDtoWrappersFromInstances(List<T> instances, Query query) {
        List<DataSetWrapper<T>> dataSetWrappers = new ArrayList<>();
        List<DataSetDto> dataSetDtoList = new ArrayList<>();
        Map<String, T> instanceMap = new HashMap<>();
        if (instances != null) {
            for (T instance : instances) {
                // Skipping null instances and null ids keeps null keys out of the map. Such
                // instances never appear in either public result.
                if (instance != null && getCategoryId(instance) != null) {
                    DataSetDto dataSetDto = getDataSetFromInstance(instance);
                    instanceMap.put(dataSetDto.getCategoryId(), instance);
                    dataSetDtoList.add(dataSetDto);
                }
            }
        }
        // The query alone decides which DTOs remain and in what order; the wrappers below follow
        // that list.
        dataSetDtoList = query.filterList(dataSetDtoList);
        for (DataSetDto dataSetDto : dataSetDtoList) {
            DataSetWrapper<T> wrapper = new DataSetWrapper<>();
            wrapper.setDataSet(dataSetDto);
            wrapper.setInstance(instanceMap.get(dataSetDto.getCategoryId()));
            dataSetWrappers.add(wrapper);
        }
        return dataSetWrappers;
    }

    public abstract List<T> getAllInstances(Query query);

    /**
     * An entry counts only when buildEntry set a values list; an empty but non-null list still
     * keeps the entry.
     */
    private DataSetDto.Entry createEntry(T instance, DataSetQuery.EntrySelector entrySelector, DataSetQuery.Category category) {
        DataSetDto.Entry dataEntryDto = new DataSetDto.Entry(entrySelector, category);
        buildEntry(dataEntryDto, instance, entrySelector);
        if (dataEntryDto.getValues() != null) {
            return dataEntryDto;
        }
        return null;
    }

    /**
     * Subclasses fill the entry for one selector, and they must set values for the entry to be
     * kept.
     */
    protected abstract void buildEntry(DataSetDto.Entry entry, T instance, DataSetQuery.EntrySelector entrySelector);

    protected List<DataSetDto.Entry.Value> createSingleValueList(String stringValue, String timestamp) {
        List<DataSetDto.Entry.Value> values = new ArrayList<>();
        DataSetDto.Entry.Value value = new DataSetDto.Entry.Value(stringValue, timestamp);
        values.add(value);
        return values;
    }

    /**
     * The timestamp is the current time in ISO 8601 form, taken when the entry is built.
     */
    protected List<DataSetDto.Entry.Value> createSingleValueList(String stringValue) {
        String now = DateTimeUtils.getIso8601TimeStamp(System.currentTimeMillis());
        return createSingleValueList(stringValue, now);
    }

    /**
     * A null or empty collection yields an empty, non-null list, so an entry given this list is
     * still kept by createEntry. These values carry no timestamp.
     */
    protected List<DataSetDto.Entry.Value> createCollectionValueList(List<String> collection) {
        List<DataSetDto.Entry.Value> values = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(collection)) {
            for (String stringValue : collection) {
                DataSetDto.Entry.Value value = new DataSetDto.Entry.Value(stringValue);
                values.add(value);
            }
        }
        return values;
    }

    /**
     * A selector is treated as a point entry only when it has a name, that name is not a built-in
     * entry of this builder's category, and no function is applied.
     */
    boolean isValidPointEntry(DataSetQuery.EntrySelector entrySelector) {
        return entrySelector.getEntryName() != null &&
                ! CategoryEntry.categoryHasEntry(entrySelector.getEntryName(), getCategory()) &&
                entrySelector.getFunction() == null;
    }

    void buildLiveValueEntryFromPointDto(DataSetDto.Entry entryDto, PointDto pointDto, DataSetQuery.EntrySelector entrySelector) {
        if (pointDto != null) {
            // A proxied point takes its value, status and limits from the proxy point
            PointDto sourcePointDto = pointDto;
            // If the point is set to take its value from a proxy but has no proxy point, the
            // point's own data is used.
            if (PointValueSource.PROXY == pointDto.getProxyConfig().getValueSource()) {
                if (pointDto.getProxyConfig().getProxyPoint() != null) {
                    sourcePointDto = pointDto.getProxyConfig().getProxyPoint();
                }
            }
            // Units always come from the original point, even when the other fields come from the
            // proxy.
            entryDto.setUnits(pointDto.getUnits() != null ? pointDto.getUnits().getSymbol() : null);
            // Only the NOW timeframe sets values here. For other timeframes the values stay as
            // they were, so createEntry drops the entry unless something else filled them.
            if (entrySelector.getTimeframe().equals(DataSetQuery.TimeFrame.NOW)) {
                entryDto.setValues(createSingleValueList(sourcePointDto.getLiveValue()));
            }
            entryDto.setStatus(sourcePointDto.getStatus());
            entryDto.setPointId(sourcePointDto.getId());
            PointDto.AlarmConfig alarmConfig = sourcePointDto.getAlarmConfig();
            PointDto.AlarmConfig warningConfig = sourcePointDto.getWarningConfig();
            // A limit is copied only when it is enabled; disabled limits leave the entry's limit
            // fields untouched.
            if (alarmConfig != null) {
                if (alarmConfig.getLowLimitEnabled())
                    entryDto.setAlarmLowLimit(alarmConfig.getLowLimit());
                if (alarmConfig.getHighLimitEnabled())
                    entryDto.setAlarmHighLimit(alarmConfig.getHighLimit());
            }
            if (warningConfig != null) {
                if (warningConfig.getLowLimitEnabled())
                    entryDto.setWarnLowLimit(warningConfig.getLowLimit());
                if (warningConfig.getHighLimitEnabled())
                    entryDto.setWarnHighLimit(warningConfig.getHighLimit());
            }
        }
    }

    /**
     * Pairs a data-set DTO with the instance it was built from, so entries can be built after the
     * query has filtered the DTOs.
     */
    protected static class DataSetWrapper<T> {
        private DataSetDto dataSetDto;
        private T instance;

        DataSetDto getDataSet() {
            return dataSetDto;
        }

        void setDataSet(DataSetDto dataSetDto) {
            this.dataSetDto = dataSetDto;
        }

        public T getInstance() {
            return instance;
        }

        public void setInstance(T instance) {
            this.instance = instance;
        }
    }
}
