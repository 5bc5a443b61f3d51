package com.fendenex.environet.evo.facilities.jaxrs.entity;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A device as the hardware stack handles it: what it is (type, manufacturer, model, firmware) and
 * its settings on the unit (network, HTTP with its users, SNMP, e-mail, system), with the outcome of
 * the last connection to it. Enumerated values travel as their names.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Device extends BaseDto {

    private String name;
    private String deviceType;
    private String manufacturer;
    private String model;
    private String modelNumber;
    private String serialNumber;
    private String firmwareVersion;
    private String chain;
    private String locationDetail;
    private Boolean configurable;
    private Boolean adminExists;
    private Boolean hardwareFound;

    private DeviceNetworkConfig networkConfig;
    private DeviceHttpConfig httpConfig;
    private DeviceSnmpConfig snmpConfig;
    private DeviceEmailConfig emailConfig;
    private DeviceSystemConfig systemConfig;
    private ConnectionInfo connectionInfo;

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DeviceNetworkConfig {
        private Long id;
        private String hostName;
        private String macAddress;
        private String ipAddress;
        private String ip6Address;
        private Boolean dhcpOn;
        private String ipGateway;
        private Integer networkPrefix;
        private String dnsAddress1;
        private String dnsAddress2;
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DeviceHttpConfig {
        private Long id;
        private String url;
        /**
         * Name of an HttpProtocolToUse constant.
         */
        private String protocolToUse;
        private Boolean httpEnabled;
        private Integer httpPort;
        private Integer httpsPort;
        private List<DeviceHttpUser> httpUsers;

        @Data
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class DeviceHttpUser {
            private Long id;
            private String userName;
            private String password;
            private Boolean isPasswordSet;
            private Boolean isAdmin;
            private Boolean isControl;
            private Boolean isEnabled;
            private Boolean isDeletable;
            /**
             * The account the web application logs in with.
             */
            private Boolean isPrimaryAdmin;
        }
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DeviceSnmpConfig {
        private Long id;
        private Integer port;
        /**
         * Name of an SnmpTransport constant.
         */
        private String transport;
        /**
         * Name of an SnmpVersion constant.
         */
        private String snmpVersion;
        private Long timeout;
        private String readCommunity;
        private String writeCommunity;
        private String trapCommunity;
        private Boolean v1v2cEnabled;
        private Boolean v3Enabled;
        private DeviceSnmpV3Config snmpV3ReadUser;
        private DeviceSnmpV3Config snmpV3WriteUser;
        private DeviceSnmpV3Config snmpV3TrapUser;
        private DeviceSnmpTrapTarget trapTarget1;
        private DeviceSnmpTrapTarget trapTarget2;

        @Data
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class DeviceSnmpV3Config {
            private Long id;
            private String userName;
            private String authProtocol;
            private String authPassword;
            private Boolean isAuthPasswordSet;
            private String privacyProtocol;
            private String privacyPassword;
            private Boolean isPrivacyPasswordSet;
        }

        @Data
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class DeviceSnmpTrapTarget {
            private Long id;
            private String ipAddress;
            /**
             * Name of the trap's SNMP version (V1, V2C, V3).
             */
            private String version;
        }
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DeviceEmailConfig {
        private Long id;
        private String smtpServer;
        private Integer smtpPort;
        private String fromEmailAddress;
        private String userName;
        private String password;
        private Boolean isPasswordSet;
        private List<DeviceEmailTarget> emailTargets;

        @Data
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class DeviceEmailTarget {
            private Long id;
            private String emailAddress;
        }
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DeviceSystemConfig {
        private Long id;
        private String label;
        private String description;
        private String adminName;
        private String adminEmail;
        private String adminPhone;
        /**
         * Name of a BaseSystemConfigDto.Language constant.
         */
        private String language;
        /**
         * Name of a BaseSystemConfigDto.TempUnits constant.
         */
        private String tempUnits;
        private Boolean remoteSyslogEnabled;
        private String remoteSyslogIpAddress;
        private Integer remoteSyslogPort;
    }

    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ConnectionInfo {
        private Long id;
        /**
         * Name of a BaseConnectionInfoDto.ConnectionType constant.
         */
        private String connectionType;
        /**
         * Name of a BaseConnectionInfoDto.AccountType constant.
         */
        private String accountType;
        private Boolean connectionSuccessful;
        private String connectionMessage;
        private Date connectionAttemptedDateTime;
    }
}
