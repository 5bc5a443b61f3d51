/*
 * Carries an alarm class between the REST layer and the station, with an optional e-mail recipient
 * nested in it. Lombok's @Data supplies the accessors, and equals and hashCode also compare the
 * inherited BaseDto fields.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An alarm class as the station keeps it. The id doubles as the station's alarm class name, e.g.
 * "defaultAlarmClass". JAXB binds the fields directly, so the XML carries the field names.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AlarmClassDto extends BaseDto {

    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    /**
     * E-mail recipient notified for alarms of this class; null when the class sends no e-mail.
     */
    private EmailRecipientDto recipient;
}
