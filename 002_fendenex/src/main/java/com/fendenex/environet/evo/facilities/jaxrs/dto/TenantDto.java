/*
 * Describes a tenant for the REST layer as a JAXB bean serialized by field. To the common BaseDto
 * fields it adds the tenant's identity, address, contact, custom fields and collection, the
 * circuits assigned to it, and a set of power and energy points. Lombok generates the accessors,
 * and equals and hashCode include the BaseDto fields because callSuper is true. The
 * QueryExtensionGroup annotation places the type in the EVO group.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A tenant, its circuits and its power points. The allocated points (ampsAllocated, kvaAllocated,
 * kwAllocated) carry the formulas a user sets; the sum, usage, load and kWh points are system
 * points of the tenant's collection. Custom fields map domain name to value.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class TenantDto extends BaseDto {

    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    /**
     * The tenant's own identifier (for example an account number), distinct from the database id.
     */
    private String tenantId;

    /**
     * The tenant name, as shown in point paths.
     */
    private String path;

    private String addressLine1;
    private String addressLine2;
    private String addressLine3;

    private ContactDto contact;

    private Map<String, String> customFields;

    private String collectionId;

    private ComponentStatusDto status;

    private List<CircuitDto> circuits;
    /**
     * These counts are int fields of their own, kept beside the lists, so nothing here keeps
     * circuitCount equal to the size of circuits.
     */
    private int circuitCount;
    private int rackCount;

    /**
     * Locations of the devices of the tenant's circuits.
     */
    private List<LocationDto> locationsInferred;

    private PointDto ampsAllocated;
    private PointDto kvaAllocated;
    private PointDto kwAllocated;

    private PointDto ampsSum;
    private PointDto ampsUsage;
    private PointDto kvaSum;
    private PointDto kvaUsage;
    private PointDto kwSum;
    private PointDto kwUsage;

    private PointDto loadMin;
    private PointDto loadMax;
    private PointDto loadAvg;

    private PointDto kwhNet;
    private PointDto kwhSum;

    private PointDto kpi1;
    private PointDto kpi2;
    private PointDto kpi3;
}
