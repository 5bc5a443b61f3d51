package com.fendenex.common.protocol.snmp.exception;

/**
 * A subclass of <code>SnmpException</code> for exceptions related to Snmp "Requests" i.e. Set and Get commands.
 *
 */
public class SnmpRequestException extends SnmpException {
    private static final long serialVersionUID = -3743799041815402061L;

    /** A fake error code used to indicate a no-response situation */
    public static final int SNMP_ERROR_NO_RESPONSE = 10000;

    /**
     * Both constructors overwrite these defaults, and the fields stay public and writable
     * afterwards.
     */
    public int errorIndex = 0;
    public int errorStatus = 0;

    /**
     * Construct a new blank SnmpRequestException.
     *
     * @param errorIndex
     *                    the index of the Snmp failure
     * @param errorStatus
     *                    the status code of the failure
     */
    public SnmpRequestException(int errorIndex, int errorStatus) {
        super();
        // The message stays null on this path.
        this.errorIndex = errorIndex;
        this.errorStatus = errorStatus;
    }

    /**
     * Construct a new SnmpRequestException with an accompanying message.
     *
     * @param message
     *                    the message explaining the Snmp failure.
     * @param errorIndex
     *                    the index of the Snmp failure.
     * @param errorStatus
     *                    the status code of the failure
     */
    public SnmpRequestException(String message, int errorIndex, int errorStatus) {
        super(message);
        this.errorIndex = errorIndex;
        this.errorStatus = errorStatus;
    }

    // Methods to identify exception types
    public boolean iSnmpErrorNoResponse() {
        // Reads the no-response marker from errorIndex, so a thrower must pass
        // SNMP_ERROR_NO_RESPONSE as the index for this to return true.
        return errorIndex == SNMP_ERROR_NO_RESPONSE;
    }
}
