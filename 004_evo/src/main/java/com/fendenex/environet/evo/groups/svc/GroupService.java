/*
 * Reads and changes group hierarchies inside transactions run by HibernateTransactionManager,
 * using one DAO per member kind. The path and map builders walk each group's parent chain.
 * addGroupItemsToGroup loads the target group and finds every group that shares its top-level
 * group. It then moves each item into the target, removing the item from the other groups of that
 * tree, and saves the target. convertToDtoUsingCachedValues builds a GroupDto and hands the site,
 * the contact and the KPI points to other services.
 */
package com.fendenex.environet.evo.groups.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateDeviceDao;
import com.fendenex.environet.evo.facilities.data.HibernateTenantDao;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.facilities.svc.LocationService;
import com.fendenex.environet.evo.groups.data.HibernateGroupDao;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemDto;
import com.fendenex.environet.evo.itequipment.data.HibernateRackDao;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.BeanMappingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.fendenex.common.util.StringUtils.isNullOrBlank;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

/**
 * Groups of devices, racks, tenants and other groups. A group's path is the names from its
 * top-level group down to it, joined with "/" ("Campus/Floor1/RowA"). A device, rack or tenant is
 * in at most one group under each top-level group.
 */
@Service
public class GroupService
{
    private final ContactService contactService;
    private final HibernateDeviceDao hibernateDeviceDao;
    private final HibernateGroupDao hibernateGroupDao;
    private final HibernateRackDao hibernateRackDao;
    private final HibernateTenantDao hibernateTenantDao;
    /**
     * Injected lazily and resolved on first use.
     */
    @Lazy
    private final CollectionService collectionService;
    @Lazy
    private final LocationService locationService;

    /**
     * Group path to group id, compared without regard to case.
     */
    public Map<String, String> getGroupPathMap()
    {
        CaseInsensitiveMap<String, String> groupPathMap = new CaseInsensitiveMap<>();
        // Paths are built inside the transaction, while the entities and their parent links are
        // still attached to em. The filled map is returned after execute finishes.
        HibernateTransactionManager.execute(em -> {
            List<GroupEntity> groupEntities = hibernateGroupDao.find(em);
            if (isNotEmpty(groupEntities))
            {
                groupEntities.forEach(groupEntity -> groupPathMap.put(buildGroupPath(groupEntity), groupEntity.getId()));
            }
        });
        return groupPathMap;
    }

    /**
     * Device id to the paths of the groups the device is in. Devices in no group are absent.
     */
    public Map<String, List<String>> getDeviceIdToGroupPathMap()
    {
        Map<String, List<String>> deviceIdToGroupPathMap = new HashMap<>();
        HibernateTransactionManager.execute(em -> {
            List<GroupEntity> groupEntities = hibernateGroupDao.find(em);
            if (isNotEmpty(groupEntities))
            {
                for (GroupEntity groupEntity : groupEntities)
                {
                    // Groups with a null or empty device list add nothing.
                    if (isNotEmpty(groupEntity.getDevices()))
                    {
                        // The path is built once per group, not once per device.
                        String groupPath = buildGroupPath(groupEntity);
                        for (DeviceEntity deviceEntity : groupEntity.getDevices())
                        {
                            // A device in groups under different top-level groups gets one path
                            // for each; for example, it could map to both "Campus/Floor1" and
                            // "Power/UPS1".
                            deviceIdToGroupPathMap.computeIfAbsent(deviceEntity.getId(), id -> new ArrayList<>())
                                    .add(groupPath);
                        }
                    }
                }
            }
        });
        return deviceIdToGroupPathMap;
    }

    /**
     * Adds devices, racks, tenants and groups to a group, in one transaction. A device, rack or
     * tenant leaves any other group under the same top-level group; a group added here becomes a
     * subgroup of this one. Each item needs an id and a type, and must exist; a group cannot be
     * placed in itself or one of its subgroups. An item already in the group stays once.
     */
    public void addGroupItemsToGroup(String groupId, List<GroupItemDto> groupItems)
    {
        // Calls on this service instance run one at a time, so two moves cannot both read the same
        // tree and then write over each other's membership changes.
        synchronized (this)
        {
            HibernateTransactionManager.execute(em -> {
                GroupEntity groupEntity = hibernateGroupDao.findById(groupId, em);
                // The group id is checked first, so an unknown group fails even when groupItems is
                // null.
                if (groupEntity == null)
                {
                    throw new InvalidParameterException(MessageKeys.GROUP_ID_NOT_FOUND, groupId);
                }

                // A null list changes nothing and saves nothing. An empty list goes on and still
                // stamps and saves the group.
                if (groupItems == null)
                {
                    return;
                }

                // These are the groups whose membership moveMember may have to clear, computed for
                // the tree that holds the target group.
                List<GroupEntity> sameTreeGroups = getGroupsInTree(getTopLevelGroup(groupEntity), em);

                for (GroupItemDto groupItemDto : groupItems)
                {
                    // Processing stops at the first invalid item. The message id is null when the
                    // item itself is null.
                    if ((groupItemDto == null) || isNullOrBlank(groupItemDto.getId()) || (groupItemDto.getType() == null))
                    {
                        throw new InvalidParameterException(MessageKeys.GROUP_INVALID_ITEM,
                                groupItemDto == null ? null : groupItemDto.getId());
                    }

                    String itemId = groupItemDto.getId();
                    switch (groupItemDto.getType())
                    {
                        case GROUP:
                            addSubgroup(groupEntity, itemId, em);
                            // This is recomputed because the new subgroup and its descendants now
                            // belong to this tree, so later device, rack or tenant moves must also
                            // clear memberships inside them.
                            sameTreeGroups = getGroupsInTree(getTopLevelGroup(groupEntity), em);
                            break;
                        case DEVICE:
                            DeviceEntity deviceEntity = hibernateDeviceDao.findById(itemId, em);
                            if (deviceEntity == null)
                            {
                                throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, itemId);
                            }
                            // The method references choose the device list, and members are
                            // matched by id, not by object.
                            moveMember(groupEntity, sameTreeGroups, deviceEntity, GroupEntity::getDevices,
                                    GroupEntity::setDevices, DeviceEntity::getId);
                            break;
                        case RACK:
                            RackEntity rackEntity = hibernateRackDao.findById(itemId, em);
                            if (rackEntity == null)
                            {
                                throw new InvalidParameterException(MessageKeys.RACK_ID_NOT_FOUND, itemId);
                            }
                            moveMember(groupEntity, sameTreeGroups, rackEntity, GroupEntity::getRacks,
                                    GroupEntity::setRacks, RackEntity::getId);
                            break;
                        case TENANT:
                            TenantEntity tenantEntity = hibernateTenantDao.findById(itemId, em);
                            if (tenantEntity == null)
                            {
                                throw new InvalidParameterException(MessageKeys.TENANT_ID_NOT_FOUND, itemId);
                            }
                            moveMember(groupEntity, sameTreeGroups, tenantEntity, GroupEntity::getTenants,
                                    GroupEntity::setTenants, TenantEntity::getId);
                            break;
                        // Any item type not handled above is rejected.
                        default:
                            throw new InvalidParameterException(MessageKeys.GROUP_INVALID_ITEM, itemId);
                    }
                }

                // The target group is stamped and saved even when every item was already in it.
                BeanMappingUtils.setDefaultUpdatedFields(groupEntity);
                hibernateGroupDao.update(groupEntity, em);
            });
        }
    }

    /**
     * The names from the top-level group down to this one, joined with "/". Example: "RowA" in
     * "Floor1" in "Campus" gives "Campus/Floor1/RowA".
     */
    public String buildGroupPath(GroupEntity groupEntity)
    {
        List<String> names = new ArrayList<>();
        Set<GroupEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The set guards against a loop of parents.
        for (GroupEntity current = groupEntity; current != null && seen.add(current); current = current.getParent())
        {
            // Inserting at the front puts the top-level name first. In a parent loop the walk
            // stops at the first group it sees again, so each name appears once.
            names.add(0, current.getName());
        }
        return String.join("/", names);
    }

    /**
     * A null entity gives null. The site is given in its minimal form. Minimal data leaves the
     * KPIs unset; cachedValues may be null.
     */
    public GroupDto convertToDtoUsingCachedValues(GroupEntity groupEntity, boolean getMinimalData,
                                                  CachedValuesDto cachedValues)
    {
        GroupDto groupDto = null;
        if (groupEntity != null)
        {
            groupDto = new GroupDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(groupEntity, groupDto);
            groupDto.setName(groupEntity.getName());
            groupDto.setPath(buildGroupPath(groupEntity));
            groupDto.setDescription(groupEntity.getDescription());
            // Passing true asks for the site's minimal form.
            groupDto.setLocation(locationService.convertToDto(groupEntity.getLocation(), true));
            groupDto.setContact(contactService.convertToDto(groupEntity.getContact()));

            CollectionEntity collectionEntity = groupEntity.getCollection();
            if (collectionEntity != null)
            {
                groupDto.setCollectionId(collectionEntity.getId());

                // KPIs are looked up only for full data and only when the collection has tagged
                // points; otherwise they stay null.
                if (!getMinimalData && isNotEmpty(collectionEntity.getTaggedPoints()))
                {
                    // The map is keyed by tag name, so a missing KPI tag simply gives null.
                    Map<String, PointDto> kpiTagPointDtoMap = collectionService.getCollectionTagPointMap(
                            collectionEntity, CollectionTagType.KPI, false, cachedValues);
                    groupDto.setKpi1(kpiTagPointDtoMap.get(KpiTag.KPI1.name()));
                    groupDto.setKpi2(kpiTagPointDtoMap.get(KpiTag.KPI2.name()));
                    groupDto.setKpi3(kpiTagPointDtoMap.get(KpiTag.KPI3.name()));
                }
            }
        }
        return groupDto;
    }

    private void addSubgroup(GroupEntity groupEntity, String subgroupId, EntityManager em)
    {
        GroupEntity subgroupEntity = hibernateGroupDao.findById(subgroupId, em);
        if (subgroupEntity == null)
        {
            throw new InvalidParameterException(MessageKeys.GROUP_ID_NOT_FOUND, subgroupId);
        }

        // The subgroup may not be the group itself or one of the group's parents.
        Set<GroupEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (GroupEntity current = groupEntity; current != null && seen.add(current); current = current.getParent())
        {
            // The walk goes from the target up through its parents. Finding the subgroup there
            // would make it its own ancestor; for example, adding "Campus" to "RowA" in
            // "Campus/Floor1/RowA" is rejected.
            if (current.getId().equals(subgroupEntity.getId()))
            {
                throw new InvalidParameterException(MessageKeys.GROUP_CIRCULAR_REFERENCE);
            }
        }

        BeanMappingUtils.setDefaultUpdatedFields(subgroupEntity);
        // The parent column lives on the subgroup, so the subgroup itself is saved. Its
        // descendants move with it, and any earlier parent, even one in another tree, is replaced.
        subgroupEntity.setParent(groupEntity);
        hibernateGroupDao.update(subgroupEntity, em);
    }

    /**
     * Removes the member from the other groups of the tree and adds it to the group, unless it is
     * there already.
     */
    private <T> void moveMember(GroupEntity groupEntity, List<GroupEntity> sameTreeGroups, T member,
                                Function<GroupEntity, List<T>> getter, MemberSetter<T> setter,
                                Function<T, String> idGetter)
    {
        String memberId = idGetter.apply(member);
        for (GroupEntity otherGroup : sameTreeGroups)
        {
            // The reference comparison works because every group here comes from the same
            // persistence context. removeIf returns true only when something was removed, so only
            // the groups that actually lost the member are stamped.
            if ((otherGroup != groupEntity) && (getter.apply(otherGroup) != null)
                    && getter.apply(otherGroup).removeIf(m -> memberId.equals(idGetter.apply(m))))
            {
                BeanMappingUtils.setDefaultUpdatedFields(otherGroup);
            }
        }

        if (getter.apply(groupEntity) == null)
        {
            // A null member list is replaced through the setter so that there is a list to add to.
            setter.set(groupEntity, new ArrayList<>());
        }
        // The duplicate check is by id, so adding an item again leaves a single entry.
        if (getter.apply(groupEntity).stream().noneMatch(m -> memberId.equals(idGetter.apply(m))))
        {
            getter.apply(groupEntity).add(member);
        }
    }

    private GroupEntity getTopLevelGroup(GroupEntity groupEntity)
    {
        GroupEntity topLevelGroup = groupEntity;
        Set<GroupEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Stops at a group with no parent or, in a parent loop, at the first group seen twice; in
        // the loop case a group on the loop is returned.
        while (topLevelGroup.getParent() != null && seen.add(topLevelGroup))
        {
            topLevelGroup = topLevelGroup.getParent();
        }
        return topLevelGroup;
    }

    /**
     * Every group under the given top-level group, the top-level group included, read in the
     * caller's transaction.
     */
    private List<GroupEntity> getGroupsInTree(GroupEntity topLevelGroup, EntityManager em)
    {
        List<GroupEntity> groupsInTree = new ArrayList<>();
        // Every call reads all groups and keeps those whose top-level group is the very same
        // object. This relies on all of them coming from em's persistence context.
        List<GroupEntity> groupEntities = hibernateGroupDao.find(em);
        if (groupEntities != null)
        {
            for (GroupEntity candidate : groupEntities)
            {
                if (getTopLevelGroup(candidate) == topLevelGroup)
                {
                    groupsInTree.add(candidate);
                }
            }
        }
        return groupsInTree;
    }

    /**
     * This is the setter counterpart of the getter function, needed to put in a list when a
     * group's member list is null.
     */
    private interface MemberSetter<T>
    {
        void set(GroupEntity groupEntity, List<T> members);
    }

    public GroupService(ContactService contactService, HibernateDeviceDao hibernateDeviceDao,
                        HibernateGroupDao hibernateGroupDao, HibernateRackDao hibernateRackDao,
                        HibernateTenantDao hibernateTenantDao, @Lazy CollectionService collectionService,
                        @Lazy LocationService locationService)
    {
        this.contactService = contactService;
        this.hibernateDeviceDao = hibernateDeviceDao;
        this.hibernateGroupDao = hibernateGroupDao;
        this.hibernateRackDao = hibernateRackDao;
        this.hibernateTenantDao = hibernateTenantDao;
        this.collectionService = collectionService;
        this.locationService = locationService;
    }
}
