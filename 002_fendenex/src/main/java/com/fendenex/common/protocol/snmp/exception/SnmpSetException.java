package com.fendenex.common.protocol.snmp.exception;

/**
 * A subclass of <code>SnmpException</code> that is thrown when a Snmp Set command fails.
 *
 */
public class SnmpSetException extends SnmpRequestException {

    /**
     * Sibling of SnmpGetException, so catching SnmpGetException does not catch set failures.
     */
    private static final long serialVersionUID = 7788362106344196511L;

    /**
     * Construct a new blank SnmpSetException.
     * 
     * @param errorIndex the index of the Snmp failure.
     * @param errorStatus the status of the SnmpSet failure.
     */
    public SnmpSetException(int errorIndex, int errorStatus) {
        // No message is passed, so getMessage() returns null and the codes carry the details.
        super(errorIndex, errorStatus);
    }

    /**
     * Construct a new SnmpSetException with an accompanying message.
     * 
     * @param message the message explaining the Snmp failure.
     * @param errorIndex the index of the Snmp failure.
     * @param errorStatus the status of the SnmpSet failure.
     */
    public SnmpSetException(String message, int errorIndex, int errorStatus) {
        super(message, errorIndex, errorStatus);
    }

}
