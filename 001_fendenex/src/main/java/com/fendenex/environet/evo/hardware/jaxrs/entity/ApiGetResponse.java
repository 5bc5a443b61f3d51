/*
 * Models the tree a unit's API returns: data splits into auth, conf and sys, each a nested type
 * named after its key. The constructor puts an empty Data in place, so callers can reach
 * getData().getConf() without checking data, though conf and its siblings start null. Inside the
 * class body, the nested class named Data hides the imported lombok.Data, which is why each inner
 * annotation spells out lombok.Data in full.
 */
package com.fendenex.environet.evo.hardware.jaxrs.entity;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A unit's answer to a get of its whole configuration (the api root), or of a part of it: its
 * users (auth), settings (conf) and system information (sys). Each nested type is also the data
 * of a set on its part (conf/contact, conf/snmp, ...).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ApiGetResponse extends ApiBaseResponse<ApiGetResponse.Data> {

    public ApiGetResponse() {
        // Set before any unmarshalling, so input with no data part leaves this empty object rather
        // than null.
        setData(new Data());
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Data {
        private Auth auth;
        private Conf conf;
        private Sys sys;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Auth {
        private List<User> users;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class User implements Cloneable {
        private String username;
        private String password;
        private Boolean passwordSet;
        private Boolean admin;
        private Boolean control;
        private Boolean enabled;
        /**
         * Given by a login, for the commands that follow it.
         */
        private String token;

        /**
         * Made public, widening Object's protected clone. It still declares
         * CloneNotSupportedException, which callers must handle even though super.clone will not
         * throw it for this class.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Conf {
        private Contact contact;
        private System system;
        private Email email;
        private Http http;
        private Locale locale;
        private Network network;
        private Snmp snmp;
        private Syslog syslog;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Contact {
        private String contactName;
        private String contactEmail;
        private String contactPhone;
        private String description;
        private String location;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class System {
        private String hostname;
        private String label;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Email {
        private String server;
        private Integer port;
        private String sender;
        private String username;
        private String password;
        private Boolean passwordSet;
        /**
         * The list sits one level down, inside EmailTargets, so the targets object nests inside
         * email.
         */
        private EmailTargets targets;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EmailTargets {
        private List<EmailTarget> targets;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EmailTarget {
        /**
         * The unit's id of the target, the last part of its path (conf/email/target/&lt;restId&gt;).
         */
        private String restId;
        private String name;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Http {
        private Boolean httpEnabled;
        private Integer httpPort;
        private Integer httpsPort;

        /**
         * Returns the boxed value, so it may be null; unboxing it in a condition throws
         * NullPointerException when httpEnabled is unset.
         */
        public Boolean isHttpEnabled() {
            return httpEnabled;
        }
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Locale {
        private String defaultLang;
        private String units;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Network {
        private Ethernet ethernet;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Ethernet {
        private String macAddr;
        private Boolean dhcpOn;
        private String ip4GW;
        /**
         * Lists because a unit can hold several addresses, each reached by its own restId path.
         */
        private List<Address> ipv4Addresses;
        private List<Address> ipv6Addresses;
        /**
         * Numbered from 0 here, whereas Device.DeviceNetworkConfig names its two dnsAddress1 and
         * dnsAddress2.
         */
        private String dnsAddress0;
        private String dnsAddress1;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Address {
        /**
         * The unit's id of the address, the last part of its path
         * (conf/network/ethernet/address/&lt;restId&gt;).
         */
        private String restId;
        private String address;
        /**
         * Prefix length, e.g. 24 for an IPv4 /24 or 64 for a common IPv6 subnet.
         */
        private Integer prefix;
        /**
         * False for an address the unit does not let be changed (e.g. a link-local one).
         */
        private Boolean mutable;

        /**
         * Boxed, like isHttpEnabled, so a null mutable must be checked before it is unboxed.
         */
        public Boolean isMutable() {
            return mutable;
        }
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Snmp {
        private Boolean enabled;
        private Boolean v1v2cEnabled;
        private Boolean v3Enabled;
        private Integer port;
        private String readCommunity;
        private String writeCommunity;
        private String trapCommunity;
        private SnmpV3Users v3Users;
        private SnmpTargets targets;

        /**
         * True when one of the single-value settings (not the users or targets) is set.
         */
        public boolean hasFieldUpdate() {
            // Tests only the seven scalar fields, so a Snmp holding just v3Users or targets
            // returns false, while one with only port 161 set returns true.
            return enabled != null || v1v2cEnabled != null || v3Enabled != null || port != null
                    || readCommunity != null || writeCommunity != null || trapCommunity != null;
        }

        /**
         * A copy of the single-value settings, without the users and targets.
         */
        public Snmp singleValueFieldsCopy() {
            // v3Users and targets stay null in the copy, so hasFieldUpdate gives the same answer
            // on the copy as on the original while the nested parts are dropped.
            Snmp copy = new Snmp();
            copy.setEnabled(enabled);
            copy.setV1v2cEnabled(v1v2cEnabled);
            copy.setV3Enabled(v3Enabled);
            copy.setPort(port);
            copy.setReadCommunity(readCommunity);
            copy.setWriteCommunity(writeCommunity);
            copy.setTrapCommunity(trapCommunity);
            return copy;
        }
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SnmpV3Users {
        /**
         * One user per access kind, matching the read, write and trap users of
         * Device.DeviceSnmpConfig.
         */
        private SnmpV3User read;
        private SnmpV3User write;
        private SnmpV3User trap;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SnmpV3User {
        private String username;
        /**
         * authType and privType are free strings here, while the snapshot entity keeps
         * SnmpV3Authentication and SnmpV3Privacy constants for its users.
         */
        private String authType;
        private String authPassword;
        private Boolean authPasswordSet;
        private String privType;
        private String privPassword;
        private Boolean privPasswordSet;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SnmpTargets {
        /**
         * Two fixed slots numbered from 0, whereas Device and the snapshot name theirs trapTarget1
         * and trapTarget2.
         */
        private SnmpTarget target0;
        private SnmpTarget target1;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SnmpTarget {
        private String ipAddress;
        private String trapVersion;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Syslog {
        private Boolean enabled;
        private String target;
        private Integer port;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Sys {
        private String model;
        private String modelNumber;
        private String oem;
        private String serialNumber;
        private String version;
        /**
         * A Locale of its own, separate from conf's locale; the two objects are not linked here
         * and need not agree.
         */
        private Locale locale;
        private State state;
    }

    @lombok.Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class State {
        /**
         * Boxed like the other flags, so an answer without it leaves null rather than false.
         */
        private Boolean adminExists;
        /**
         * The unit's alarm state, e.g. "normal".
         */
        private String alarm;
    }
}
