/*
 * Plain JAXB bean holding a BACnet network number and object id; JAXB binds the fields directly,
 * and Lombok adds the accessors.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class BacnetNetworkConfigDto {

    private Integer networkNumber;

    private Integer objectId;
}
