/*
 * Maps a tenant: its name, its own tenant id, three address lines, a shared contact, its
 * collection, its circuits and its custom field values. The collection and the custom fields are
 * owned and cascaded; the circuits are only the inverse side. The nested TenantCustomField marks
 * its custom_field rows with the discriminator TENANT, and the customFields mapping writes their
 * tenant_id.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A tenant. The tenant owns its collection of power points and its custom fields; its circuits
 * are linked from the circuit side (CircuitEntity.tenant).
 */
@Entity
@Table(name = "tenant")
@Data
@ToString(exclude = {"circuits"})
@EqualsAndHashCode(exclude = {"circuits"}, callSuper = true)
public class TenantEntity extends BaseEntity {

    private String name;

    /**
     * The tenant's own identifier, distinct from the database id.
     */
    private String tenantId;

    private String addressLine1;
    private String addressLine2;
    private String addressLine3;

    // Shared with no cascade, so deleting a tenant leaves its contact.
    @ManyToOne
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;

    // Cascade ALL: saving a new tenant saves its collection, and deleting the tenant deletes the
    // collection and, through it, the collection's output points.
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "collection_id")
    private CollectionEntity collection;

    // Not cascaded, so deleting a tenant does nothing to its circuits' rows.
    @OneToMany(mappedBy = "tenant")
    private List<CircuitEntity> circuits;

    /**
     * Custom field values of the tenant. CustomFieldService clears and refills this list in place;
     * entries removed from it are deleted.
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "tenant_id", referencedColumnName = "id")
    private List<TenantCustomField> customFields;

    /**
     * A custom field value that belongs to a tenant.
     */
    @Entity
    @DiscriminatorValue("TENANT")
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class TenantCustomField extends CustomFieldEntity {
    }
}
