/*
 * Marks a get request that timed out. As a subclass of SnmpGetException, it is also caught by
 * handlers for that type or for SnmpRequestException.
 */
package com.fendenex.common.protocol.snmp.exception;

/**
 * Raised when a snmp get request times out
 */
public class SnmpGetTimeoutException extends SnmpGetException {

    private static final long serialVersionUID = -5971863580478226563L;

    public SnmpGetTimeoutException(int errorIndex, int errorStatus) {
        super(errorIndex, errorStatus);
    }

    public SnmpGetTimeoutException(String message, int errorIndex, int errorStatus) {
        super(message, errorIndex, errorStatus);
    }
}
