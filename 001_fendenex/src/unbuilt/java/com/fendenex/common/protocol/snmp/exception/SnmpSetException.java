/*
 * Marks a failed set request, holding the same error index and status as its superclass so
 * handlers can tell set failures from get failures.
 */
package com.fendenex.common.protocol.snmp.exception;

/**
 * Raised when a snmp set request fails
 */
public class SnmpSetException
        extends SnmpRequestException {

    private static final long serialVersionUID = 7788362106344196511L;

    public SnmpSetException(int errorIndex, int errorStatus) {
        super(errorIndex, errorStatus);
    }

    public SnmpSetException(String message, int errorIndex, int errorStatus) {
        super(message, errorIndex, errorStatus);
    }
}
