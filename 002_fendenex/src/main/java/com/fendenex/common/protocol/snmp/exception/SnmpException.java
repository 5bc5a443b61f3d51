package com.fendenex.common.protocol.snmp.exception;

/**
 * Checked base type; SnmpClient.isSnmpCaused looks for it anywhere in a cause chain.
 */
public class SnmpException extends Exception {

    private static final long serialVersionUID = 3181787652370110970L;

    /**
     * Construct a new empty SnmpException
     */
    public SnmpException() {
        super();
    }

    /**
     * Construct a new SnmpException with an accompanying message. 
     * 
     * @param s the message explaining the Snmp failure.
     */
    public SnmpException(String s) {
        super(s);
    }
}
