/*
 * Maps collection ids to the items that own them. An owner comes from the CollectionDto map when
 * the DTO carries a device id, and from the stored collection entity otherwise.
 * expandCollectionListIntoGroupableItems walks the ids once to drop unknown and repeated ids and
 * to queue those that need a stored lookup. It loads the queued ids with a single findByIdList
 * call inside a HibernateTransactionManager callback, then walks the kept ids again in input order
 * to build the result. getOwner picks the owner of a stored collection.
 */
package com.fendenex.environet.evo.groups.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateCollectionDao;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemType;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupableItemDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

import static org.apache.commons.collections.CollectionUtils.isEmpty;

/**
 * Turns collections into the groupable items (device, rack, tenant or group) that own them.
 */
@Service
public class GroupableItemService
{
    /**
     * Used only inside the HibernateTransactionManager callback, with the EntityManager that
     * callback supplies.
     */
    private final HibernateCollectionDao hibernateCollectionDao;

    /**
     * One item per collection id, in the order given, for the device, rack, tenant or group that
     * owns the collection. Ids absent from the map (collections the caller's lookup did not
     * return), repeated ids, and collections of circuits, which are not groupable, give no item. A
     * null or empty list gives an empty list.
     */
    public List<GroupableItemDto> expandCollectionListIntoGroupableItems(List<String> collectionIds,
                                                                         Map<String, CollectionDto> collectionDtoMap)
    {
        List<GroupableItemDto> groupableItems = new ArrayList<>();
        // A null map is treated like an empty one: no id can be known, so the result is empty.
        if (isEmpty(collectionIds) || (collectionDtoMap == null))
        {
            return groupableItems;
        }

        // Insertion-ordered, so it keeps the first occurrence of each known id; add returns false
        // on a repeat, which also keeps that id out of idsToLookUp a second time.
        Set<String> knownCollectionIds = new LinkedHashSet<>();
        List<String> idsToLookUp = new ArrayList<>();
        for (String collectionId : collectionIds)
        {
            CollectionDto collectionDto = collectionDtoMap.get(collectionId);
            // The map check comes first, so unknown ids never enter the set; only ids whose DTO
            // lacks a device id are queued for the database.
            if ((collectionDto != null) && knownCollectionIds.add(collectionId)
                    && ((collectionDto.getDevice() == null) || (collectionDto.getDevice().getId() == null)))
            {
                idsToLookUp.add(collectionId);
            }
        }

        // The owner of a device's collection is in its DTO; the other owners are read from the
        // stored collections.
        Map<String, GroupableItemDto> storedOwners = new HashMap<>();
        // When every kept id has a device owner, no transaction is opened at all.
        if (!idsToLookUp.isEmpty())
        {
            HibernateTransactionManager.execute(em -> {
                List<CollectionEntity> collectionEntities = hibernateCollectionDao.findByIdList(idsToLookUp, em);
                if (collectionEntities != null)
                {
                    for (CollectionEntity collectionEntity : collectionEntities)
                    {
                        GroupableItemDto owner = getOwner(collectionEntity);
                        if (owner != null)
                        {
                            // Keyed by the entity's own id. A collection that findByIdList does
                            // not return, or that has no owner, gets no entry and so gives no
                            // item.
                            storedOwners.put(collectionEntity.getId(), owner);
                        }
                    }
                }
            });
        }

        // Example: for ids [a, b, a, x], where a's DTO has device d1, b is stored with rack r1 and
        // x is not in the map, the set is [a, b], only b is looked up, and the result is [DEVICE
        // d1, RACK r1].
        for (String collectionId : knownCollectionIds)
        {
            CollectionDto collectionDto = collectionDtoMap.get(collectionId);
            // Same test as when queuing lookups, so each id is answered either from its DTO here
            // or from the database, never both.
            if ((collectionDto.getDevice() != null) && (collectionDto.getDevice().getId() != null))
            {
                groupableItems.add(createGroupableItem(collectionDto.getDevice().getId(), GroupItemType.DEVICE));
            }
            else if (storedOwners.containsKey(collectionId))
            {
                groupableItems.add(storedOwners.get(collectionId));
            }
        }

        return groupableItems;
    }

    /**
     * The first link that is set wins, in the order device, rack, tenant, group; with none set the
     * result is null and the caller drops the collection.
     */
    private GroupableItemDto getOwner(CollectionEntity collectionEntity)
    {
        GroupableItemDto owner = null;
        if (collectionEntity.getDevice() != null)
        {
            owner = createGroupableItem(collectionEntity.getDevice().getId(), GroupItemType.DEVICE);
        }
        else if (collectionEntity.getRack() != null)
        {
            owner = createGroupableItem(collectionEntity.getRack().getId(), GroupItemType.RACK);
        }
        else if (collectionEntity.getTenant() != null)
        {
            owner = createGroupableItem(collectionEntity.getTenant().getId(), GroupItemType.TENANT);
        }
        else if (collectionEntity.getGroup() != null)
        {
            owner = createGroupableItem(collectionEntity.getGroup().getId(), GroupItemType.GROUP);
        }
        return owner;
    }

    private static GroupableItemDto createGroupableItem(String id, GroupItemType type)
    {
        GroupableItemDto groupableItemDto = new GroupableItemDto();
        groupableItemDto.setId(id);
        groupableItemDto.setType(type);
        return groupableItemDto;
    }

    public GroupableItemService(HibernateCollectionDao hibernateCollectionDao)
    {
        this.hibernateCollectionDao = hibernateCollectionDao;
    }
}
