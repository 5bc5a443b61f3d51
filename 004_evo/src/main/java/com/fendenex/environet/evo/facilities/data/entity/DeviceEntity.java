/*
 * Maps a device row: descriptive columns, an enclosure description, and shared links to a
 * location, contact and template. The network config and collection are owned here and cascaded,
 * so they are created and removed with the device. The circuits are only the inverse side of
 * CircuitEntity.device, so saving a device never writes circuit rows.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.common.DeviceType;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.svc.Phase;
import com.fendenex.environet.evo.templates.data.entity.DeviceTemplateEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A device at a location. Its points hang off its collection, which is created and deleted with
 * it, as is its network config.
 */
@Entity
@Table(name = "device")
@Data
@ToString(exclude = {"collection", "circuits"})
@EqualsAndHashCode(exclude = {"collection", "circuits"}, callSuper = true)
public class DeviceEntity extends BaseEntity {

    private String name;

    private String description;

    // Stored by name, like enclosurePhase below, so enum constants must keep their names for
    // existing rows to load.
    @Enumerated(EnumType.STRING)
    private DeviceType deviceType;

    private Boolean enabled;

    private String modelNumber;

    private String serialNumber;

    private String url;

    private String locationDetail;

    /**
     * Epoch milliseconds.
     */
    private Long dateOfInstallation;

    /**
     * Epoch milliseconds.
     */
    private Long dateOfManufacture;

    // Together with enclosureColumns, enclosurePhase and enclosureLayout, this describes the
    // enclosure in which CircuitEntity.position places circuits.
    private Integer enclosurePositions;

    private Integer enclosureColumns;

    @Enumerated(EnumType.STRING)
    private Phase enclosurePhase;

    private String enclosureLayout;

    // Many devices can share one location. There is no cascade, so deleting a device leaves its
    // location.
    @ManyToOne
    @JoinColumn(name = "location_id")
    private LocationEntity location;

    // The contact and the template below are shared in the same way and are never saved or deleted
    // through the device.
    @ManyToOne
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;

    @ManyToOne
    @JoinColumn(name = "device_template_id")
    private DeviceTemplateEntity deviceTemplate;

    /**
     * Null for a device that is not networked.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "network_config_id")
    private NetworkConfigEntity networkConfig;

    /**
     * Created with the device (CollectionEntity.device is the inverse side) and removed with it.
     * Left out of toString and equals/hashCode so the two sides do not recurse into each other.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "collection_id")
    private CollectionEntity collection;

    /**
     * Inverse side: the link is stored through CircuitEntity.device. The service deletes the
     * circuits before the device.
     */
    @OneToMany(mappedBy = "device")
    private List<CircuitEntity> circuits;
}
