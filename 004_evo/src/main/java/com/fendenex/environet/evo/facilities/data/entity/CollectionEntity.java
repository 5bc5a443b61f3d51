/*
 * Maps the collection row, which groups points for one device, circuit, rack, tenant or group. It
 * reaches points in three separate ways. outputPoints are its own points, found through
 * point.collection_id. inputPoints are points of other collections, linked through the
 * collection_input_point join table. taggedPoints are collection_tag rows, whose collection_id is
 * written from this side because CollectionTag keeps no back reference. Every owner link and every
 * point list is left out of toString and equals/hashCode, so printing or comparing a collection
 * never walks into its owner or its points.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The points of one device, circuit, rack, group or tenant. Device, circuit, rack and tenant each
 * hold the link (their collection_id), so those four fields here are the inverse sides, set by at
 * most one of them; the group is linked from this side (group_id). The DAOs run the named query
 * loadAllCollections to load every collection into the persistence context before they load
 * devices, circuits, points or racks.
 */
@Entity
@Table(name = "collection")
@NamedQuery(name = "loadAllCollections", query = "SELECT c FROM CollectionEntity c")
@Data
@ToString(exclude = {"device", "circuit", "rack", "tenant", "group", "outputPoints", "inputPoints", "taggedPoints"})
@EqualsAndHashCode(exclude = {"device", "circuit", "rack", "tenant", "group", "outputPoints", "inputPoints",
        "taggedPoints"}, callSuper = true)
public class CollectionEntity extends BaseEntity {

    // These four mappedBy fields are read-only for the link: assigning one writes nothing, and the
    // owner's own collection field must be set instead.
    @OneToOne(mappedBy = "collection")
    private DeviceEntity device;

    @OneToOne(mappedBy = "collection")
    private CircuitEntity circuit;

    @OneToOne(mappedBy = "collection")
    private RackEntity rack;

    @OneToOne(mappedBy = "collection")
    private TenantEntity tenant;

    // Unlike the four above, this side owns the group link, so group_id is stored in the
    // collection row.
    @OneToOne
    @JoinColumn(name = "group_id")
    private GroupEntity group;

    /**
     * The points that belong to this collection (PointEntity.collection). Saving the collection
     * saves new points added here; deleting it deletes them.
     */
    @OneToMany(mappedBy = "collection", cascade = CascadeType.ALL)
    private List<PointEntity> outputPoints;

    /**
     * Points of other collections that feed this one. Only the links are saved with the
     * collection; the points themselves belong to their own collections.
     */
    @ManyToMany
    @JoinTable(name = "collection_input_point",
            joinColumns = @JoinColumn(name = "collection_id"),
            inverseJoinColumns = @JoinColumn(name = "point_id"))
    private List<PointEntity> inputPoints;

    /**
     * The collection's tags. A tag removed from this list is deleted.
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "collection_id", referencedColumnName = "id", nullable = false)
    private List<CollectionTag> taggedPoints;

    /**
     * Marks a point, of this collection or another one, with a role in this collection: the tag
     * type, and the tag name within that type (for example KPI1, or a TenantPower name).
     */
    @Entity
    @Table(name = "collection_tag")
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class CollectionTag extends BaseIdentifierEntity {

        /**
         * Stored by name, so renaming a CollectionTagType constant no longer matches existing
         * tags.
         */
        @Enumerated(EnumType.STRING)
        private CollectionTagType tagType;

        /**
         * The tag points at a point with no cascade, so deleting a tag through orphan removal
         * leaves the point itself in place.
         */
        @ManyToOne
        @JoinColumn(name = "point_id")
        private PointEntity point;

        private String tag;
    }
}
