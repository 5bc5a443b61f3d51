/*
 * Holds one target's SNMP settings. Lombok's @Data generates the accessors, so getCommunity is the
 * only hand-written method, and it picks one of the two stored community strings.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import lombok.Data;

@Data
public class SnmpConfig {
    public static final int SNMP_DEFAULT_PORT = 161;
    public static final int SNMP_DEFAULT_TRAP_PORT = 162;
    public static final long DEFAULT_TIME_OUT = 15000;
    /**
     * A fresh instance uses port 161 over UDP with the default timeout. The converters replace
     * these only with positive or non-null values.
     */
    private Integer port = Integer.valueOf(SNMP_DEFAULT_PORT);
    private SnmpTransport transport = SnmpTransport.UDP;
    private String readCommunity;
    private String writeCommunity;
    private SnmpVersion snmpVersion;
    private SnmpV3Config snmpV3Parameters;
    private Long timeout = DEFAULT_TIME_OUT;

    // Prefers the write community and falls back to the read community.
    public String getCommunity() {
        // The result stays empty, never null, when both communities are null or empty. Because
        // isEmpty is used without trim, a community made only of spaces still counts as set.
        String communityStr = "";
        if ((getWriteCommunity() != null) && (!getWriteCommunity().isEmpty())) {
            communityStr = getWriteCommunity();
        } else if ((getReadCommunity() != null) && (!getReadCommunity().isEmpty())) {
            communityStr = getReadCommunity();
        }
        return communityStr;
    }
}
