package com.fendenex.common.protocol.snmp.exception;

/**
 * A subclass of <code>SnmpException</code> that is thrown when a Snmp Get command times out.
 *
 */
public class SnmpGetTimeoutException extends SnmpGetException {
    /**
     * Subclass of SnmpGetException, so a catch for SnmpGetException also takes timeouts unless
     * this type is caught first.
     */
    private static final long serialVersionUID = -5971863580478226563L;

    /**
     * Construct a new blank SnmpGetTimeoutException.
     * 
     * @param errorIndex the index of the Snmp failure.
     * @param errorStatus the status of the SnmpTimeout failure.
     */
    public SnmpGetTimeoutException(int errorIndex, int errorStatus) {
        // No message is passed, so getMessage() returns null and the codes carry the details.
        super(errorIndex, errorStatus);
    }

    /**
     * Construct a new SnmpGetTimeoutException with an accompanying message.
     * 
     * @param message the message explaining the Snmp failure.
     * @param errorIndex the index of the Snmp failure.
     * @param errorStatus the status of the SnmpGet failure.
     */
    public SnmpGetTimeoutException(String message, int errorIndex, int errorStatus) {
        super(message, errorIndex, errorStatus);
    }
}
