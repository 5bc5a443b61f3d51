/*
 * Mutable holder of a device's SNMP connection settings, starting at port 161, UDP transport and a
 * timeout of 15000. The version stays a raw string and is only interpreted when an isVersion
 * method passes it through SnmpVersion.lookup, so any letter case works and unknown text makes all
 * three checks false. getCommunity merges the two community strings into one credential. equals
 * and hashCode compare all seven fields, so configs with the same values act as the same key in
 * hashed collections.
 */
package com.fendenex.common.protocol.snmp.jaxrs.entity;

import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.svc.SnmpV3Config;

/**
 * SNMP connection settings for a device
 */
public class SnmpConfig {
    public static final int SNMP_DEFAULT_PORT = 161;
    public static final int SNMP_DEFAULT_TRAP_PORT = 162;
    public static final long DEFAULT_TIME_OUT = 15000l;

    private Integer port = SNMP_DEFAULT_PORT;
    /**
     * Stored as the name string "UDP" rather than the enum, so a reader must convert it back, for
     * example through SnmpTransport.lookup.
     */
    private String transport = SnmpTransport.UDP.name();
    private String readCommunity;
    private String writeCommunity;
    /**
     * Raw version text; null or an unrecognized value leaves isVersion1, isVersion2 and isVersion3
     * all false.
     */
    private String snmpVersion;
    /**
     * Written by both setSnmpV3Parameters and setSnmpV3Config, which share this one field.
     */
    private SnmpV3Config snmpV3Parameters;
    /**
     * Boxed, so setTimeout(null) replaces the default with null rather than restoring it.
     */
    private Long timeout = DEFAULT_TIME_OUT;


    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getReadCommunity() {
        return readCommunity;
    }

    public void setReadCommunity(String readCommunity) {
        this.readCommunity = readCommunity;
    }

    public String getWriteCommunity() {
        return writeCommunity;
    }

    public void setWriteCommunity(String writeCommunity) {
        this.writeCommunity = writeCommunity;
    }

    public String getSnmpVersion() {
        return snmpVersion;
    }

    public void setSnmpVersion(String snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    public void setSnmpV3Parameters(SnmpV3Config snmpV3Parameters) {
        this.snmpV3Parameters = snmpV3Parameters;
    }

    public SnmpV3Config getSnmpV3Parameters() {
        return snmpV3Parameters;
    }


    /**
     * Alias of setSnmpV3Parameters; whichever of the two is called last wins.
     */
    public void setSnmpV3Config(SnmpV3Config snmpV3Parameters) {
        this.snmpV3Parameters = snmpV3Parameters;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    /**
     * If write community is set, use that, else we use the read community. It is assumed whomever is using this is
     * responsible for something being set
     *
     * @return the write community, else the read community, else an empty string
     */
    public String getCommunity() {
        String toReturn = "";
        // Empty strings count as unset. With write "" and read "rc" the result is "rc"; with both
        // null or empty it is "".
        if (getWriteCommunity() != null && !getWriteCommunity().isEmpty()) {
            toReturn = getWriteCommunity();
        } else if (getReadCommunity() != null && !getReadCommunity().isEmpty()) {
            toReturn = getReadCommunity();
        }
        return toReturn;
    }


    public boolean isVersion1() {
        // lookup uppercases the stored text, so "v1" and "V1" both match; null text yields null,
        // which never equals V1.
        return SnmpVersion.V1.equals(SnmpVersion.lookup(this.snmpVersion));
    }

    public boolean isVersion2() {
        // Only "V2C" in any case matches here; a plain "v2" yields null and so false.
        return SnmpVersion.V2C.equals(SnmpVersion.lookup(this.snmpVersion));
    }

    public boolean isVersion3() {
        return SnmpVersion.V3.equals(SnmpVersion.lookup(this.snmpVersion));
    }


    /**
     * Mixes the same seven fields that equals compares, each null counting as 0, so equal configs
     * always produce equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((port == null) ? 0 : port.hashCode());
        result = prime * result + ((readCommunity == null) ? 0 : readCommunity.hashCode());
        result = prime * result + ((snmpV3Parameters == null) ? 0 : snmpV3Parameters.hashCode());
        result = prime * result + ((snmpVersion == null) ? 0 : snmpVersion.hashCode());
        result = prime * result + ((timeout == null) ? 0 : timeout.hashCode());
        result = prime * result + ((transport == null) ? 0 : transport.hashCode());
        result = prime * result + ((writeCommunity == null) ? 0 : writeCommunity.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof SnmpConfig)) {
            return false;
        }
        // Each field pair below is equal when both are null or when equals holds; the first
        // mismatch returns false.
        SnmpConfig other = (SnmpConfig) obj;
        if (port == null) {
            if (other.port != null) {
                return false;
            }
        } else if (!port.equals(other.port)) {
            return false;
        }
        if (readCommunity == null) {
            if (other.readCommunity != null) {
                return false;
            }
        } else if (!readCommunity.equals(other.readCommunity)) {
            return false;
        }
        // The V3 parameters are compared through SnmpV3Config's own equals.
        if (snmpV3Parameters == null) {
            if (other.snmpV3Parameters != null) {
                return false;
            }
        } else if (!snmpV3Parameters.equals(other.snmpV3Parameters)) {
            return false;
        }
        if (snmpVersion == null) {
            if (other.snmpVersion != null) {
                return false;
            }
        } else if (!snmpVersion.equals(other.snmpVersion)) {
            return false;
        }
        if (timeout == null) {
            if (other.timeout != null) {
                return false;
            }
        } else if (!timeout.equals(other.timeout)) {
            return false;
        }
        if (transport == null) {
            if (other.transport != null) {
                return false;
            }
        } else if (!transport.equals(other.transport)) {
            return false;
        }
        if (writeCommunity == null) {
            if (other.writeCommunity != null) {
                return false;
            }
        } else if (!writeCommunity.equals(other.writeCommunity)) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "SnmpConfig [port=" + port + ", transport=" + transport + ", readCommunity=" + readCommunity + ", writeCommunity=" + writeCommunity + ", snmpVersion=" + snmpVersion + ", snmpV3Parameters="
                + snmpV3Parameters + ", timeout=" + timeout + "]";
    }


}
