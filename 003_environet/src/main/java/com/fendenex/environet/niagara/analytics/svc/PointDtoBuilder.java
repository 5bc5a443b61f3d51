package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistorySummaryDto;
import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.niagara.facilities.svc.HistoryService;
import com.fendenex.environet.util.EnvironetUtils;

import java.util.ArrayList;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.history.BHistory;
import javax.baja.sys.Context;

/**
 * The station's part of the POINT data sets: the state of each point's history and why it is in
 * fault, by the point's id (its StatExt uuid), which the web application merges into its own point
 * data sets. A point without a history has the state DISABLED and no fault cause.
 */
public class PointDtoBuilder extends NiagaraDtoBuilder<BControlPoint> {

    private final HistoryService historyService = new HistoryService();

    PointDtoBuilder(Context cx) {
        super(cx);
    }

    @Override
    protected DataSetDto createDataSet(BControlPoint point) {
        return new DataSetDto();
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.POINT;
    }

    @Override
    public String getCategoryId(BControlPoint point) {
        return HistoryService.getPointId(point);
    }

    @Override
    public String getDisplayName(BControlPoint point) {
        return point.getName();
    }

    @Override
    public List<BControlPoint> getAllInstances(Query query) {
        List<String> categoryIds = getCategoryIdsFromQuery(query);
        List<BControlPoint> instances = new ArrayList<>();
        for (BControlPoint point : EnvironetUtils.findComponents(EnvironetUtils.getDriversFolder(), BControlPoint.class)) {
            if (categoryIds == null || categoryIds.contains(HistoryService.getPointId(point))) {
                instances.add(point);
            }
        }
        return instances;
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entryDto, BControlPoint point, DataSetQuery.EntrySelector entrySelector) {
        boolean state = CategoryEntry.POINT.HISTORY_STATE.equalsName(entrySelector.getEntryName());
        if (state || CategoryEntry.POINT.HISTORY_FAULT_CAUSE.equalsName(entrySelector.getEntryName())) {
            BHistory history = HistoryService.getPointHistory(getCategoryId(point));
            HistorySummaryDto summary = history == null ? null : historyService.getHistorySummary(history.getId());
            if (state) {
                entryDto.setValues(createSingleValueList(summary == null ? ComponentStatus.DISABLED.name() : summary.getState()));
            } else {
                entryDto.setValues(createSingleValueList(summary == null || summary.getFaultCause() == null ? "" : summary.getFaultCause()));
            }
        }
    }
}
