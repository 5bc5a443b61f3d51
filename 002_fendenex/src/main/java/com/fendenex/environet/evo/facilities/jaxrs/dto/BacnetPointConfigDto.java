/*
 * Describes one BACnet point by object type, instance number and property id, bound by JAXB
 * through its fields, with Lombok-generated accessors and equality.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.BacnetObjectType;
import com.fendenex.environet.evo.facilities.svc.BacnetPropertyId;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class BacnetPointConfigDto {

    private BacnetObjectType objectType;

    /**
     * A boxed Integer, so an unset instance number stays null rather than defaulting to zero.
     */
    private Integer objectInstanceNumber;

    private BacnetPropertyId propertyId;
}
