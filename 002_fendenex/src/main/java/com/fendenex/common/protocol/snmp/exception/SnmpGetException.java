package com.fendenex.common.protocol.snmp.exception;

/**
 * A subclass of <code>SnmpException</code> that is thrown when a Snmp Get command fails.
 *
 */
public class SnmpGetException extends SnmpRequestException {

    /**
     * Sibling of SnmpSetException, so catching this type does not catch set failures.
     */
    private static final long serialVersionUID = -5909126279319517012L;

    /**
     * Construct a new blank SnmpGetException.
     * 
     * @param errorIndex the index of the Snmp failure.
     * @param errorStatus the status of the SnmpGet failure.
     */
    public SnmpGetException(int errorIndex, int errorStatus) {
        // No message is passed, so getMessage() returns null and the codes carry the failure
        // details.
        super(errorIndex, errorStatus);
    }

    /**
     * Construct a new SnmpGetException with an accompanying message.
     * 
     * @param message the message explaining the Snmp failure.
     * @param errorIndex the index of the Snmp failure.
     * @param errorStatus the status of the SnmpGet failure.
     */
    public SnmpGetException(String message, int errorIndex, int errorStatus) {
        super(message, errorIndex, errorStatus);
    }

}
