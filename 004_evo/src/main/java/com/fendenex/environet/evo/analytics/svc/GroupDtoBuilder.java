/*
 * Builds GROUP data sets. getAllInstances reads every group entity in one Hibernate transaction
 * and converts each with the group service; createDataSet sets the path, group path and site;
 * buildEntry resolves an entry name through the group's KPI points or its collection's output
 * points. Unlike the other builders here, groups are read from the DAO instead of through a
 * service listing.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.groups.data.HibernateGroupDao;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * GROUP data sets: one per group, with its path and site; its entries are its KPI points and the
 * output points of its collection, by name.
 */
@Service
public class GroupDtoBuilder extends CollectionDtoBuilder<GroupDto> {

    private final GroupService groupService;
    private final HibernateGroupDao hibernateGroupDao;

    public GroupDtoBuilder(@Lazy GroupService groupService, HibernateGroupDao hibernateGroupDao,
                           @Lazy CollectionService collectionService) {
        super(collectionService);
        this.groupService = groupService;
        this.hibernateGroupDao = hibernateGroupDao;
    }

    @Override
    protected DataSetDto createDataSet(GroupDto groupDto) {
        DataSetDto dataSetDto = new DataSetDto();
        dataSetDto.setPath(groupDto.getPath());
        // For a group, the path and the group path are the same value.
        dataSetDto.setGroupPath(groupDto.getPath());
        if (groupDto.getLocation() != null) {
            dataSetDto.setSiteName(groupDto.getLocation().getName());
        }
        return dataSetDto;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.GROUP;
    }

    @Override
    public String getCategoryId(GroupDto groupDto) {
        return groupDto.getId();
    }

    @Override
    public String getDisplayName(GroupDto groupDto) {
        return groupDto.getName();
    }

    @Override
    public List<GroupDto> getAllInstances(Query query) {
        // Each entity is converted inside the lambda, while the entity manager em that found it is
        // still in use.
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<GroupDto> groupDtos = new ArrayList<>();
            for (GroupEntity groupEntity : hibernateGroupDao.find(em)) {
                // Every group gets false and null as the other two arguments. The query argument
                // is not used, so the list holds every group the DAO finds.
                groupDtos.add(groupService.convertToDtoUsingCachedValues(groupEntity, false, null));
            }
            return groupDtos;
        });
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entry, GroupDto groupDto, DataSetQuery.EntrySelector entrySelector) {
        if (isValidPointEntry(entrySelector)) {
            // All three KPI points and the collection id come from the group. KPI1 to KPI3 resolve
            // to the group's own points, and any other name to an output point of its collection,
            // or to null.
            buildPointEntry(entry, getCollectionEntryPoint(entrySelector.getEntryName(), groupDto.getCollectionId(),
                    groupDto.getKpi1(), groupDto.getKpi2(), groupDto.getKpi3()), entrySelector);
        }
    }
}
