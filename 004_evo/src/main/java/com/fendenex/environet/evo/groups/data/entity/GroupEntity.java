/*
 * Maps a group row and its links for JPA. The links are a self-reference for nesting, a site and a
 * contact, a collection owned by the other side, and three join tables for members. Lombok
 * generates the accessors, equals, hashCode and toString. The exclusions keep parent, childGroups,
 * the collection and the member lists out of them, so the parent/child links are not followed back
 * and forth and large member lists are not walked.
 */
package com.fendenex.environet.evo.groups.data.entity;

import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A group of devices, racks, tenants and other groups. Its collection of points links to it
 * (CollectionEntity.group). The table is not named "group", a reserved word in SQL.
 * A group inside another group has that group as its parent; the group's path is the names from
 * its top-level group down to it, joined with "/". Devices, racks and tenants are members through
 * one join table per kind; a member that is deleted leaves its groups (the join rows go with it).
 */
@Entity
@Table(name = "item_group")
@Data
@ToString(exclude = {"parent", "childGroups", "collection", "devices", "racks", "tenants"})
@EqualsAndHashCode(exclude = {"parent", "childGroups", "collection", "devices", "racks", "tenants"},
        callSuper = true)
public class GroupEntity extends BaseEntity {

    // This is the last segment of the group's path.
    private String name;

    private String description;

    // Null for a top-level group. GroupService walks this link upward to build paths and to find a
    // group's top-level group.
    @ManyToOne
    @JoinColumn(name = "parent_id")
    private GroupEntity parent;

    /**
     * The groups whose parent is this group (inverse of parent; no column of its own).
     */
    @OneToMany(mappedBy = "parent")
    private List<GroupEntity> childGroups;

    // The group's site, which HibernateGroupDao.findByLocation filters on.
    @ManyToOne
    @JoinColumn(name = "location_id")
    private LocationEntity location;

    @ManyToOne
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;

    /**
     * The group's collection of points; the link is held by the collection (its group_id).
     */
    @OneToOne(mappedBy = "group")
    private CollectionEntity collection;

    // This is the owning side, so adding to or removing from this list is what writes
    // item_group_device rows. GroupService moves devices by editing these lists.
    @ManyToMany
    @JoinTable(name = "item_group_device",
            joinColumns = @JoinColumn(name = "group_id"),
            inverseJoinColumns = @JoinColumn(name = "device_id"))
    private List<DeviceEntity> devices;

    // Rack membership, owned here in the same way as devices.
    @ManyToMany
    @JoinTable(name = "item_group_rack",
            joinColumns = @JoinColumn(name = "group_id"),
            inverseJoinColumns = @JoinColumn(name = "rack_id"))
    private List<RackEntity> racks;

    // Tenant membership, owned here in the same way as devices.
    @ManyToMany
    @JoinTable(name = "item_group_tenant",
            joinColumns = @JoinColumn(name = "group_id"),
            inverseJoinColumns = @JoinColumn(name = "tenant_id"))
    private List<TenantEntity> tenants;
}
