package com.fendenex.common.protocol.snmp.exception;

/**
 * A {@link SnmpGetException} Exception object is raised when a snmp get request fails
 */
public class SnmpGetException
        extends SnmpRequestException {

    private static final long serialVersionUID = -5909126279319517012L;

    /**
     * Index and status are kept by SnmpRequestException, where errorIndex 10000 marks a request
     * that got no response.
     */
    public SnmpGetException(int errorIndex, int errorStatus) {
        super(errorIndex, errorStatus);
    }

    public SnmpGetException(String message, int errorIndex, int errorStatus) {
        super(message, errorIndex, errorStatus);
    }

}
