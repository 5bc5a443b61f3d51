package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok equality and hash code include the BaseDto fields, so two templates differ when only
 * inherited fields differ. JAXB binds the fields directly, not the getters. systemManaged is a
 * Boolean and can be null, unlike templateVersion, which defaults to 0.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class DeviceTemplateDto extends BaseDto {

    /**
     * Name of the device template
     */
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    /**
     * Version of the device template
     */
    private int templateVersion;

    /**
     * Network protocol of the device template
     */
    private NetworkProtocol networkProtocol;

    /**
     * Bytes of the device template represented as Base64
     */
    private String templateBytesAsBase64;

    /**
     * Return true if this template was provisioned by the system, false if it was
     * uploaded and/or managed by an admin/user
     */
    private Boolean systemManaged;
}
