package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.ArrayList;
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
     * Starts empty, so that a station's answer without licences, read back from XML, is an empty
     * list rather than null.
     */
    private List<LicenseDto> licenses = new ArrayList<>();
}
