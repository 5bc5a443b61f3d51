package com.fendenex.environet.evo.hardware.jaxrs.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The JSON payload of a unit's answer to a GDP CONFIGURE packet; a return code of 0 means the
 * settings were taken.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GdpConfigureReply {

    private int retCode;
}
