/*
 * Collects the outcome of each check made against a unit, with one Result per check. A check that
 * never ran keeps its NOT_TESTED mark, so a client can tell a skipped check from a failed one.
 */
package com.fendenex.environet.evo.hardware.jaxrs.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The outcome of testing the connection to a unit: whether it answers at all (ping), over SNMP,
 * HTTP and HTTPS, and whether the device's login is accepted; each with a message.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HardwareConnectionResults {

    /**
     * Every Result is created up front, so callers and serialized output never see a null check.
     */
    private Result ping = new Result();
    private Result snmpResponse = new Result();
    private Result httpResponse = new Result();
    private Result httpsResponse = new Result();
    private Result accountAccess = new Result();

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Result {

        public enum Status {
            SUCCESS, FAILED, NOT_TESTED
        }

        private Status status = Status.NOT_TESTED;
        private String message;

        /**
         * Sets the status and message together, so a message from an earlier outcome cannot stay
         * paired with a new status.
         */
        public void setStatus(Status status, String message) {
            this.status = status;
            this.message = message;
        }
    }
}
