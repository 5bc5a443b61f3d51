/*
 * Carries a custom field domain's name and domain type as XML-bound fields, with Lombok-generated
 * accessors and equality that includes the inherited base fields.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@XmlRootElement
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode(callSuper = true)
public class CustomFieldDomainDto extends BaseDto {

    /**
     * Only the upper bound is checked, so a null or empty name passes this constraint.
     */
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;
    private CustomFieldDomainType domainType;

}
