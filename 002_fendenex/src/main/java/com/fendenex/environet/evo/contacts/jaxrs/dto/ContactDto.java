/*
 * A contact record with name, company, phone and e-mail; the query extension group marks it for
 * EVO queries.
 */
package com.fendenex.environet.evo.contacts.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A contact person. Contact names are unique; other records refer to a contact by id, or by name
 * in CSV files.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ContactDto extends BaseDto {

    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    private String company;

    private String phone;

    private String email;
}
