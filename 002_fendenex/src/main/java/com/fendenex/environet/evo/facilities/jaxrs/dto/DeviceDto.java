/*
 * Carries a device between REST clients, device templates and the services. It nests its location,
 * contact, template, network settings, collection, circuits and dashboard as full DTOs.
 * Output-only fields are filled on reads and request-only fields are read on writes; the rest
 * travel both ways.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.DeviceType;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.facilities.svc.Phase;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A device at a location, with its network settings, points (through its collection) and
 * circuits. Device templates are this class written as JSON. Wrapper types throughout, so a value
 * left out of an update or template stays null and is not applied.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class DeviceDto extends BaseDto {

    /**
     * Names longer than 255 characters are rejected, and a null name passes the check.
     */
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    private String description;

    private DeviceType deviceType;

    private Boolean enabled;

    private String modelNumber;

    private String serialNumber;

    private String url;

    private String locationDetail;

    private Date dateOfInstallation;

    private Date dateOfManufacture;

    /**
     * Output only: "Location name/Device name".
     */
    private String path;

    /**
     * Output only, from the cached component status of the device's collection.
     */
    private ComponentStatusDto status;

    private LocationDto location;

    private ContactDto contact;

    private DeviceTemplateDto deviceTemplate;

    @Valid
    private NetworkConfigDto networkConfig;

    /**
     * This names the device's collection by id; nothing here keeps it equal to the id of
     * collection.
     */
    private String collectionId;

    /**
     * The device's points, as carried by device templates.
     */
    private CollectionDto collection;

    /**
     * Circuits are nested in full, each one with its own points and its own collection.
     */
    private List<CircuitDto> circuits;

    /**
     * Dashboard created for the device from a template.
     */
    private DashboardDto dashboard;

    /**
     * Request only: ids of the groups the device is added to.
     */
    private List<String> groupIds;

    /**
     * Three fixed KPI slots, each either a whole PointDto or null.
     */
    private PointDto kpi1;

    private PointDto kpi2;

    private PointDto kpi3;

    /**
     * Number of circuit positions of an enclosure device.
     */
    private Integer enclosurePositions;

    /**
     * enclosureColumns, enclosurePhase and enclosureLayout describe the same enclosure as
     * enclosurePositions. With enclosurePositions set to 4, enclosureLayout would hold four
     * comma-separated labels such as "1,2,3,4".
     */
    private Integer enclosureColumns;

    private Phase enclosurePhase;

    /**
     * One label per position, separated by commas.
     */
    private String enclosureLayout;
}
