/*
 * Holds the two flags of a reset command. The two setters set both flags together, so no flag of
 * an earlier choice is left behind.
 */
package com.fendenex.environet.evo.hardware.jaxrs.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The data of a reset command (posted to api/sys): which settings go back to the factory's.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HardwareResetData {

    /**
     * True to reset the network settings (the unit's address) too.
     */
    private Boolean network;
    /**
     * True to reset the other settings (users, SNMP, e-mail, system).
     */
    private Boolean settings;

    /**
     * Both flags true: the network settings are reset along with everything else.
     */
    public void setForFullReset() {
        network = true;
        settings = true;
    }

    /**
     * Every setting except the unit's address.
     */
    public void setForPartialReset() {
        network = false;
        settings = true;
    }
}
