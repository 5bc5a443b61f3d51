package com.fendenex.common.protocol.snmp.svc;

public class SnmpV1TrapParameters {
    /**
     * These are the SNMPv1 generic-trap codes. Code 5 has no constant here, and specificTrapId
     * carries meaning only with ENTERPRISE_SPECIFIC.
     */
    public static final int COLDSTART = 0;
    public static final int WARMSTART = 1;
    public static final int LINKDOWN = 2;
    public static final int LINKUP = 3;
    public static final int AUTHENTICATIONFAILURE = 4;

    public static final int ENTERPRISE_SPECIFIC = 6;

    private String agentAddress = "0.0.0.0";
    private String enterpriseOID = "";
    private int genericTrapId = 0;
    private int specificTrapId = 0;
    /**
     * Starts at 0 and is stored exactly as given; this class does no unit conversion.
     */
    private long timestamp = 0L;

    public String getAgentAddress() {
        return this.agentAddress;
    }

    public void setAgentAddress(String agentAddress) {
        this.agentAddress = agentAddress;
    }

    public String getEnterpriseOID() {
        return this.enterpriseOID;
    }

    public void setEnterpriseOID(String enterpriseOID) {
        this.enterpriseOID = enterpriseOID;
    }

    public int getGenericTrapId() {
        return this.genericTrapId;
    }

    public void setGenericTrapId(int genericTrapId) {
        this.genericTrapId = genericTrapId;
    }

    public int getSpecificTrapId() {
        return this.specificTrapId;
    }

    public void setSpecificTrapId(int specificTrapId) {
        this.specificTrapId = specificTrapId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
