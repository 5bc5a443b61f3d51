package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class LicensesDto {

    /**
     * Stays null until set. Nothing here creates an empty list.
     */
    private List<LicenseDto> licenses;
}
