/*
 * Carries the error index and error status of a failed SNMP request; callers read both straight
 * from the public fields.
 */
package com.fendenex.common.protocol.snmp.exception;

/**
 * A {@link SnmpRequestException} Exception object is raised when a snmp get or set request fails
 */
public class SnmpRequestException
        extends SnmpException {

    private static final long serialVersionUID = -3743799041815402061L;

    public static final int SNMP_ERROR_NO_RESPONSE = 10000;
    public int errorIndex = 0;
    public int errorStatus = 0;

    /**
     * Passes no message to the superclass.
     */
    public SnmpRequestException(int errorIndex, int errorStatus) {
        this.errorIndex = errorIndex;
        this.errorStatus = errorStatus;
    }

    public SnmpRequestException(String message, int errorIndex, int errorStatus) {
        super(message);
        this.errorIndex = errorIndex;
        this.errorStatus = errorStatus;
    }

    /**
     * True only when errorIndex, not errorStatus, equals 10000; an index of 0 returns false.
     */
    public boolean iSnmpErrorNoResponse() {
        return this.errorIndex == SNMP_ERROR_NO_RESPONSE;
    }

}
